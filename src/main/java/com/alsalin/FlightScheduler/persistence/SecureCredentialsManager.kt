/*
 * Keeps login credentials in an encrypted SharedPreferences file, keyed by a caller-chosen prefix
 * so that several credential sets can sit side by side. Each set is three entries, the prefix
 * followed by _username, _password and _remember, which are written and read together. The master
 * key alias and the encrypted file are both created in the constructor, so a keystore or setup
 * failure there throws out of construction and is not caught. After that, all three methods catch
 * and log their errors instead of throwing.
 */
package com.alsalin.FlightScheduler.persistence

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * 安全凭证管理器
 * 使用Jetpack Security库加密保存登录凭证
 */
class SecureCredentialsManager(context: Context) {
    
    /**
     * Alias of an AES-256-GCM master key in the Android keystore; getOrCreate reuses the existing
     * key on later calls.
     */
    private val masterKeyAlias: String = 
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    
    /**
     * Entry names are encrypted with deterministic AES256-SIV, so lookups by name still match, and
     * values are encrypted with AES256-GCM.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        "secure_login_credentials",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    /**
     * 保存加密的登录凭证
     */
    fun saveCredentials(key: String, credentials: Credentials) {
        try {
            val editor = sharedPreferences.edit()
            // With the key "login", the entries become login_username, login_password and
            // login_remember.
            editor.putString("${key}_username", credentials.username)
            editor.putString("${key}_password", credentials.password)
            editor.putBoolean("${key}_remember", credentials.rememberMe)
            // apply writes asynchronously, but a getCredentials call made right afterwards already
            // sees the new values in memory.
            editor.apply()
        } catch (e: Exception) {
            Log.e("SecureCreds", "Error saving credentials for $key", e)
        }
    }
    
    /**
     * 获取加密的登录凭证（自动解密）
     */
    fun getCredentials(key: String): Credentials {
        return try {
            // Missing entries read as empty strings, so a key that was never saved yields
            // Credentials("", "", false).
            val username = sharedPreferences.getString("${key}_username", "") ?: ""
            val password = sharedPreferences.getString("${key}_password", "") ?: ""
            val rememberMe = sharedPreferences.getBoolean("${key}_remember", false)
            
            Credentials(username, password, rememberMe)
        } catch (e: Exception) {
            Log.e("SecureCreds", "Error loading credentials for $key", e)
            // A read or decryption failure returns all defaults, which looks the same as having no
            // saved data.
            Credentials()
        }
    }
    
    /**
     * 清除指定类型的登录凭证
     */
    fun clearCredentials(key: String) {
        try {
            val editor = sharedPreferences.edit()
            editor.remove("${key}_username")
            editor.remove("${key}_password")
            // rememberMe is stored as false instead of being removed; getCredentials reads false
            // in either case.
            editor.putBoolean("${key}_remember", false)
            editor.apply()
        } catch (e: Exception) {
            Log.e("SecureCreds", "Error clearing credentials for $key", e)
        }
    }
    
    /**
     * 登录凭证数据结构
     */
    data class Credentials(
        val username: String = "",
        val password: String = "",
        val rememberMe: Boolean = false
    )
}
