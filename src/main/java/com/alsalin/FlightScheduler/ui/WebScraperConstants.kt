/*
 * Fixes the portal host, its data and login paths, the starting URL, and a scrape wait limit.
 */
package com.alsalin.FlightScheduler.ui

/**
 * 核心网站的URL和相关常量定义。
 */
// 目标数据所在的主机名
const val TARGET_WEB_HOST = "portal.flightops.example"

// 目标数据页面的路径前缀
const val TARGET_WEB_PATH_PREFIX = "/search"

const val MAX_SCRAPE_WAIT_TIME = 40000

// 登录页面的默认URL
const val INITIAL_WEB_URL = "https://portal.flightops.example"
const val LOGIN_WEB_URL_BASE_PATH = "/login"
