/*
 * Stores the whole AppState as one Gson JSON string under a single key in a private
 * SharedPreferences file, and reads it back. save hands the write to apply, which does not block,
 * while saveSynchronously blocks on commit for callers that need the data on disk before going on.
 * load patches fields that came back null or non-positive, and falls back to an empty state when
 * nothing is stored or parsing fails. Every method catches its own exceptions, so none of them
 * throws to the caller.
 */
package com.alsalin.FlightScheduler.persistence

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.alsalin.FlightScheduler.model.AppState
import com.alsalin.FlightScheduler.model.LandingMonitorMode

/**
 * 持久化管理器
 * 负责保存和加载应用状态到本地存储
 */
class AppStateRepository(context: Context) {

    companion object {
        /**
         * Single key holding the entire serialized state; each save replaces it in full.
         */
        private const val APP_STATE_KEY = "app_state"
    }

    private val gson = Gson()
    /**
     * Plain, unencrypted preferences file, separate from the encrypted file used for login
     * credentials.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("flight_mechanic_prefs", Context.MODE_PRIVATE)

    /**
     * 保存应用状态到本地存储
     * @param appState 要保存的应用状态
     */
    fun save(appState: AppState) {
        try {
            val jsonString = gson.toJson(appState)
            // apply updates the in-memory preferences at once and writes to disk later without
            // blocking the caller.
            prefs.edit().putString(APP_STATE_KEY, jsonString).apply()
        } catch (e: Exception) {
            // If serialization throws, nothing is written and the previously stored JSON stays in
            // place.
            Log.e(TAG_PERSISTENCE, "Error saving app state", e)
        }
    }
    
    /**
     * 同步保存应用状态到本地存储（确保数据完全持久化）
     * @param appState 要保存的应用状态
     */
    fun saveSynchronously(appState: AppState) {
        try {
            val jsonString = gson.toJson(appState)
            prefs.edit().putString(APP_STATE_KEY, jsonString).commit() // 同步提交确保数据立即写入磁盘
        } catch (e: Exception) {
            Log.e(TAG_PERSISTENCE, "Error saving app state synchronously", e)
        }
    }

    /**
     * 从本地存储加载应用状态
     * @return 加载的应用状态，如果加载失败则返回空状态
     */
    fun load(): AppState {
        return try {
            val jsonString = prefs.getString(APP_STATE_KEY, null)
            if (jsonString != null) {
                // Gson does not run Kotlin default values or null checks, so fields missing from
                // the stored JSON can arrive as null despite non-null types.
                val appState = gson.fromJson(jsonString, AppState::class.java)
                
                // 为可能缺失的字段补上默认值
                val monitoredTasks = appState.monitoredTasks ?: emptyList()
                val plainMonitoringCookie = appState.monitoringCookie ?: ""
                // A zero or negative interval, such as 0 from a missing JSON number, becomes 5
                // minutes; a stored 10 stays 10.
                val monitoringIntervalMinutes = if (appState.monitoringIntervalMinutes > 0) appState.monitoringIntervalMinutes else 5
                val flightTaskChanges = appState.flightChanges ?: emptyList()
                val ignoredFutureTaskIds = appState.ignoredFutureTaskIds ?: emptySet()
                // A missing mode reads as OFF, the same value the empty state uses.
                val landingMonitorMode = appState.landingMonitorMode ?: LandingMonitorMode.OFF
                val subscribedTaskIds = appState.subscribedTaskIds ?: emptySet()
                // Same rule with a fallback of 15: a stored 0 becomes 15, while 30 stays 30.
                val originalRefreshInterval = if (appState.originalRefreshInterval > 0) appState.originalRefreshInterval else 15
                val notifiedMissingScheduleTaskIds = appState.notifiedMissingScheduleTaskIds ?: emptySet()
                
                // 修改状态
                val updatedState = appState.copy(
                    monitoredTasks = monitoredTasks,
                    monitoringCookie = plainMonitoringCookie,
                    monitoringIntervalMinutes = monitoringIntervalMinutes,
                    flightChanges = flightTaskChanges,
                    ignoredFutureTaskIds = ignoredFutureTaskIds,
                    landingMonitorMode = landingMonitorMode,
                    subscribedTaskIds = subscribedTaskIds,
                    originalRefreshInterval = originalRefreshInterval,
                    notifiedMissingScheduleTaskIds = notifiedMissingScheduleTaskIds,
                )
                
                // Fields not patched above, such as mechanics and the task lists, pass through
                // exactly as parsed, with no null check.
                updatedState
            } else {
                // Nothing has been stored under the key yet.
                getEmptyState()
            }
        } catch (e: Exception) {
            // Any read or parse error yields the empty state without logging, so a corrupt entry
            // reads back as empty until the next save overwrites it.
            getEmptyState()
        }
    }

    /**
     * Baseline for the no-data and failure cases; its intervals of 5 and 15 match the fallbacks
     * applied in load.
     */
    private fun getEmptyState(): AppState {
        return AppState(
            mechanics = emptyList(), unassignedTasks = emptyList(), assignedTasks = emptyList(), conflictingTasks = emptyList(),
            monitoredTasks = emptyList(), monitoringSessionData = null, monitoringCookie = null, monitoringPayload = null,
            monitoringToken = null, monitoringIntervalMinutes = 5, flightChanges = emptyList(),
            isDebugModeEnabled = false, isRadicalModeEnabled = false, isFutureRhythmEnabled = false,
            ignoredFutureTaskIds = emptySet(), landingMonitorMode = LandingMonitorMode.OFF,
            subscribedTaskIds = emptySet(), originalRefreshInterval = 15, lastSelectedTab = 0,
            isAssignmentNotepadView = false, notifiedMissingScheduleTaskIds = emptySet(),
            isMissingScheduleAlertEnabled = false
        )
    }
}

/**
 * 标签常量
 */
const val TAG_PERSISTENCE = "AppStatePersistence"
