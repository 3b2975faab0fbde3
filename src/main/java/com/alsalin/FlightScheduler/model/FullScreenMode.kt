/*
 * The full-screen modes the app can be in, where None is one of the choices.
 */
package com.alsalin.FlightScheduler.model

enum class FullScreenMode {
    None, CurrentTasks, WebScraper, ClipboardImport, DuplicateTasks,
    MonitoringImport, MonitoringSettings, MonitoringViewer, MroDispatch
}
