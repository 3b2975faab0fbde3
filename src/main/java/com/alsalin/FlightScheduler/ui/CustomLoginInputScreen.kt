/*
 * Shows a login form over the portal page and turns the page's captcha, given as a base64 data
 * URL, into a bitmap. The form keeps the typed account, password, captcha and remember-me choice
 * in its own remembered state. It hands all four to onLoginSubmit only when the button is pressed
 * and makes no network call itself. The caller owns the attempt: it feeds back captchaBase64,
 * loginError and isFormSubmitted, and each new captcha string is decoded once and drawn.
 */
package com.alsalin.FlightScheduler.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Decodes a captcha data URL such as "data:image/png;base64,iVBOR..." (a bare base64 string works
 * too). Null input, or data that is not a decodable image, gives null.
 */
private fun decodeCaptchaBitmap(captchaBase64: String?): Bitmap? {
    // Null or whitespace-only input returns early, so the form draws no captcha image instead of
    // trying to decode it.
    if (captchaBase64.isNullOrBlank()) return null
    return try {
        // substringAfter returns the whole string when the marker is missing, so
        // "data:image/png;base64,AAAA" and a bare "AAAA" both decode "AAAA".
        val bytes = Base64.decode(captchaBase64.substringAfter("base64,"), Base64.DEFAULT)
        // decodeByteArray returns null instead of throwing when the bytes are not an image format
        // it can read, so that case also ends as null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Native login form shown over the portal page. The fields start from the saved credentials;
 * loginError is the error text of the last login attempt (null when there is none) and
 * isFormSubmitted is true while an attempt runs, which disables the button. Tapping the captcha
 * image asks the page for a new one.
 */
@Composable
fun CustomLoginInputScreen(
    captchaBase64: String?,
    loginError: String?,
    isFormSubmitted: Boolean,
    initialUsername: String,
    initialPassword: String,
    initialRememberMe: Boolean,
    onLoginSubmit: (username: String, password: String, captcha: String, rememberMe: Boolean) -> Unit,
    onCaptchaRefresh: () -> Unit
) {
    // The four fields are seeded once from the initial values. remember has no key, so a later
    // change of initialUsername or the others does not overwrite what the user has typed.
    var username by remember { mutableStateOf(initialUsername) }
    var password by remember { mutableStateOf(initialPassword) }
    // Always starts empty. Unlike captchaBitmap it is not keyed on captchaBase64, so the typed
    // text stays when a refreshed captcha arrives.
    var captcha by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(initialRememberMe) }
    // Keyed on captchaBase64, so decoding runs on first composition and again only when the caller
    // passes a different string. Recompositions caused by typing reuse the bitmap.
    val captchaBitmap = remember(captchaBase64) { decodeCaptchaBitmap(captchaBase64) }

    // Full-size backdrop that centres the card both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F5F7)),
        contentAlignment = Alignment.Center
    ) {
        // The card spans the width minus 24dp on each side, and its height follows the content.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // The form scrolls so its lower parts stay reachable when the available height is less
            // than the content needs.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("账号登录", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF172B4D))
                Spacer(Modifier.height(16.dp))
                // Each field writes straight back into its remembered state. Values leave this
                // composable only through onLoginSubmit.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("账号") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // The transformation only masks what is drawn. password still holds the plain text
                // that is passed to onLoginSubmit.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the field take the row's width left after the 8dp gap and
                    // the 110dp image, or the whole row when there is no image.
                    OutlinedTextField(
                        value = captcha,
                        onValueChange = { captcha = it },
                        label = { Text("验证码") },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // With a null bitmap (no captcha yet, or undecodable data) both the image and
                    // its spacer are left out. That also removes the only control that calls
                    // onCaptchaRefresh.
                    if (captchaBitmap != null) {
                        Spacer(Modifier.width(8.dp))
                        // The bitmap is fitted into a fixed 110×48dp box. A tap only calls
                        // onCaptchaRefresh, and the new image arrives later through captchaBase64.
                        Image(
                            bitmap = captchaBitmap.asImageBitmap(),
                            contentDescription = "验证码",
                            modifier = Modifier
                                .width(110.dp)
                                .height(48.dp)
                                .clickable(onClick = onCaptchaRefresh)
                        )
                    }
                }
                // The whole row is clickable, so tapping the label toggles the box too. The
                // Checkbox's own callback sets the same state.
                Row(
                    modifier = Modifier.clickable { rememberMe = !rememberMe },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                    Text("记住密码", fontSize = 14.sp)
                }
                // The error text is shown exactly as given, above the button. Null hides both the
                // text and its spacer.
                if (loginError != null) {
                    Text(loginError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // No field is validated here. Whatever the fields hold, even nothing, goes to
                // onLoginSubmit.
                Button(
                    onClick = { onLoginSubmit(username, password, captcha, rememberMe) },
                    enabled = !isFormSubmitted,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // While isFormSubmitted is true the button is disabled and shows a spinner in
                    // place of its label, so a second tap cannot start another attempt.
                    if (isFormSubmitted) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("登录")
                    }
                }
            }
        }
    }
}
