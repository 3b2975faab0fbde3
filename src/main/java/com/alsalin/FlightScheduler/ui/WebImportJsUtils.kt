/*
 * Builds the JavaScript strings that a WebView runs against the flight portal. The login script
 * fills the account, password and captcha fields and clicks the primary button. After two seconds
 * it reads the page and reports through the `Android` bridge object. The interceptor script is
 * installed once per page and reports captcha images, expired sessions and flight-data request
 * bodies to the same bridge. The extraction snippets read the `table2` rows, and optionally the
 * `localStorage` session and token, into plain objects for the caller to serialise.
 */
package com.alsalin.FlightScheduler.ui

/**
 * 对JS模板字符串进行转义，防止因账号密码等特殊字符导致JS语法错误或注入。
 */
fun String.escapeForJsTemplateLiteral(): String {
    // Backslashes must be escaped first, so the backslashes added by the later replacements are
    // not doubled again. For example `a\b` becomes `a\\b` and `it's` becomes `it\'s`. The result
    // is spliced between single quotes in the login script, so unescaped quotes or newlines there
    // would end the JS string early.
    return this.replace("\\", "\\\\")
        .replace("`", "\\`")
        .replace("$", "\\$")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
}


/**
 * 生成用于执行登录操作的JavaScript脚本。
 * @param username 用户输入的账号。
 * @param password 用户输入的密码。
 * @param captcha 用户输入的验证码。
 * @return 返回一个字符串，其中包含用于登录的JS脚本。
 */
fun getLoginScript(username: String, password: String, captcha: String): String {
    // Each value is escaped before Kotlin string templates splice it into the `'$safe…'` literals
    // below. Raw user input never reaches the script text.
    val safeUsername = username.escapeForJsTemplateLiteral()
    // After setting `.value`, the script dispatches a bubbling `input` event, because assigning
    // the property alone fires no event and listeners on the field or its ancestors would not see
    // the change. A field the selector cannot find is skipped silently, so the click still happens
    // with whatever the page already holds.
    val safePassword = password.escapeForJsTemplateLiteral()
    // The outcome is judged from the page two seconds after the click. Password-rule text and
    // captcha-error text are checked first. Otherwise success needs the URL to lack `/login` and
    // no `form.login-form` to remain, and anything else is reported as a credential error. Success
    // passes null as the message, and a missing button reports failure at once.
    val safeCaptcha = captcha.escapeForJsTemplateLiteral()

    // 此脚本直接注入JS来执行登录。
    return """
        (function() {
            var usernameInput = document.querySelector('input[type="text"][placeholder="账号"]');
            var passwordInput = document.querySelector('input[type="password"][placeholder="密码"]');
            var captchaInput = document.querySelector('input[type="text"][placeholder="验证码"]');
            var loginButton = document.querySelector('button.el-button--primary.el-button--medium');

            if (usernameInput) {
                usernameInput.value = '$safeUsername';
                usernameInput.dispatchEvent(new Event('input', { bubbles: true }));
            }
            if (passwordInput) {
                passwordInput.value = '$safePassword';
                passwordInput.dispatchEvent(new Event('input', { bubbles: true }));
            }
            if (captchaInput) {
                captchaInput.value = '$safeCaptcha';
                captchaInput.dispatchEvent(new Event('input', { bubbles: true }));
            }

            if (loginButton) {
                loginButton.click();
                setTimeout(function() {
                    let errorMessage = "";
                    let isSuccess = false;
                    const pageBodyText = document.body.innerText;
                    
                    if (/密码长度8位或以上|password length is 8 characters/i.test(pageBodyText)) {
                        errorMessage = "密码长度8位或以上，并且密码中必须包含一个大写字母、小写字母、数字、特殊字符！";
                    } else if (/验证码错误|verification code error/i.test(pageBodyText)) {
                        errorMessage = "验证码错误，请重新输入！";
                    } else {
                        const loginFormExists = document.querySelector('form.login-form');
                        if (!window.location.href.includes('/login') && !loginFormExists) {
                            isSuccess = true;
                        } else {
                            errorMessage = "帐号或密码错误，请检查您的帐号密码或稍后重试。";
                        }
                    }
                    Android.sendLoginResult(isSuccess, errorMessage.length > 0 ? errorMessage : null);
                }, 2000);
            } else {
                Android.sendLoginResult(false, "登录按钮未找到。");
            }
        })();
    """.trimIndent()
}

/**
 * Both halves set window flags, so running the script again on the same page adds no second
 * observer or wrapper. The observer reacts to every DOM or attribute change and sends a captcha
 * `src` only when it contains `base64,` and differs from the last one sent. It also clicks any
 * rendered (non-null `offsetParent`) `重新登录` dialog button. The XHR wrapper stores the URL in
 * `open`. In `send` it flags a login-required state on a 401 or on `logOut`/`登录状态已过期` in the body.
 * It passes the request body of `getGfidsFlightDataVO` calls to `capturePayload` before the real
 * send.
 */
fun getXhrInterceptorScript(): String = """
    (function() {
        // --- 1. 终极验证码全局监控器 (Universal Captcha Observer) ---
        // 无论页面如何无感跳转，只要DOM中出现了验证码，瞬间抓取
        if (!window.isUniversalCaptchaObserverInjected) {
            window.isUniversalCaptchaObserverInjected = true;
            const CAPTCHA_SELECTOR = '.login-code img, .captcha-wrap img';
            let lastSentSrc = '';
            
            function checkForCaptchaAndSend() {
                const img = document.querySelector(CAPTCHA_SELECTOR);
                if (img && img.src && img.src !== lastSentSrc && img.src.includes('base64,')) {
                    lastSentSrc = img.src;
                    if (window.Android && typeof window.Android.sendCaptchaSrc === 'function') {
                        window.Android.sendCaptchaSrc(img.src);
                    }
                }
                
                // 自动处理“登录状态已过期”弹窗，自动点击“重新登录”按钮
                const messageBoxBtns = document.querySelectorAll('.el-message-box__btns .el-button--primary');
                for (let i = 0; i < messageBoxBtns.length; i++) {
                    const btn = messageBoxBtns[i];
                    if (btn && btn.innerText && btn.innerText.includes('重新登录')) {
                        if (btn.offsetParent !== null) {
                            btn.click();
                        }
                    }
                }
            }
            
            function startObserver() {
                checkForCaptchaAndSend();
                new MutationObserver(() => checkForCaptchaAndSend()).observe(document.body, {childList: true, subtree: true, attributes: true});
            }
            
            if (document.body) {
                startObserver();
            } else {
                window.addEventListener('DOMContentLoaded', startObserver);
            }
        }

        // --- 2. 底层网络请求拦截器 (XHR Interceptor) ---
        if (window.isXhrIntercepted) return;
        window.isXhrIntercepted = true;

        const oldOpen = XMLHttpRequest.prototype.open;
        const oldSend = XMLHttpRequest.prototype.send;

        XMLHttpRequest.prototype.open = function(method, url) {
            this._url = url; 
            return oldOpen.apply(this, arguments);
        };

        XMLHttpRequest.prototype.send = function(body) {
            this.addEventListener('load', function() {
                // 拦截401状态码或响应体中包含未登录标识 (瞬间触发登录窗口)
                if (this.status === 401 || (this.responseText && typeof this.responseText === 'string' && (this.responseText.includes('logOut') || this.responseText.includes('登录状态已过期')))) {
                    try {
                        if (window.Android && typeof window.Android.notifyLoginRequired === 'function') {
                            window.Android.notifyLoginRequired();
                        }
                        
                        // 尝试立即自动点击“重新登录”按钮
                        setTimeout(function() {
                            const btns = document.querySelectorAll('.el-message-box__btns .el-button--primary');
                            for (let i = 0; i < btns.length; i++) {
                                if (btns[i].innerText.includes('重新登录')) {
                                    btns[i].click();
                                    break;
                                }
                            }
                        }, 200);
                    } catch(e) {}
                }
            });
            
            if (this._url && this._url.includes('getGfidsFlightDataVO')) {
                try {
                    if (window.Android && typeof window.Android.capturePayload === 'function') {
                        Android.capturePayload(body);
                    }
                } catch (e) {
                    console.error("Payload capture failed", e);
                }
            }
            return oldSend.apply(this, arguments);
        };
    })();
""".trimIndent()

/**
 * Returns a function body with bare `return` statements rather than a complete expression, so it
 * only works wrapped inside a function, as the session variant does.
 */
fun getFlightOnlyExtractionLogic(): String {
    // Row 0 is treated as the header and skipped. A single-cell `没有更多的数据` row ends the scan. Rows
    // with fewer than 19 cells are ignored. An empty gate is falsy and a `--` gate fails the
    // comparison, so both rows are dropped, matching the Kotlin-side gate filter.
    return """
        var data =[];
        var table = document.getElementById('table2');
        if (!table) return[];
        var rows = table.querySelectorAll('tr');
        if (rows.length < 2) return[];
        for (var i = 1; i < rows.length; i++) {
          var cells = rows[i].querySelectorAll('td');
            if (cells.length === 1 && cells[0].innerText.trim().includes('没有更多的数据')) break;
            if (cells.length >= 19) {
                var flight = {
                    "tailNumber": cells[1].innerText.trim(),
                    "aircraftType": cells[2] ? cells[2].innerText.trim() : "",
                    "flightNumber": cells[4].innerText.trim(),
                    "departureAirport": cells[5].innerText.trim(),
                    "arrivalAirport": cells[6].innerText.trim(),
                    "flightDate": cells[7].innerText.trim(),
                    "etdEta": cells[9].innerText.trim(),
                    "gate": cells[11].innerText.trim(),
                    "nextDeparture": cells[12].innerText.trim(),
                    "maintenanceTask": cells[14] ? cells[14].innerText.trim() : "",
                    "preciseStatus": cells[18] ? cells[18].innerText.trim() : ""
                };
                if (flight.gate && flight.gate.trim() !== '--') {
                    data.push(flight);
                }
            }
        }
        return data;
    """
}

// 提取航班列表，以及 localStorage 中的会话值和 LM-TOEKN
fun getFlightAndSessionExtractionLogic(): String {
    // Wraps the flight snippet in an immediately invoked function so its `return` ends only that
    // function. The session value is read from `localStorage` under the key named by the `queryId`
    // URL parameter and stays null when that parameter is absent. The token falls back to an empty
    // string. This text also ends in a bare `return`, so it too must run inside a function body.
    return """
        const flights = (function() { ${getFlightOnlyExtractionLogic()} })();
        const urlParams = new URLSearchParams(window.location.search);
        const queryId = urlParams.get('queryId');
        let sessionValue = null;
        if (queryId) {
            sessionValue = window.localStorage.getItem(queryId);
        }
        const token = window.localStorage.getItem('LM-TOEKN') || "";
        return { flights: flights, session: sessionValue, token: token };
    """
}

fun getMonitoringRefreshScript(sessionData: String): String = ""
