package com.melvadex.webapp;
