/*
 * Gson binds one raw flight record to this class, and every field is nullable, so a key missing
 * from the JSON becomes null instead of failing.
 */
package com.alsalin.FlightScheduler.model

import com.google.gson.annotations.SerializedName

/**
 * Where alternate names are listed, Gson accepts any of them for the field, and if several appear
 * in one object the last one read wins. The time fields are Long, so a value that isn't a number
 * makes parsing throw.
 */
data class GfidsFlightRaw(
    @SerializedName("id") val id: Long?,
    @SerializedName("flgnum") val flightNumber: String?,
    @SerializedName(value = "reg", alternate = ["acno", "tailNumber"]) val tailNumber: String?,
    @SerializedName(value = "actyp", alternate = ["aircraftType"]) val aircraftType: String?,
    @SerializedName(value = "flgfr", alternate = ["depap"]) val depAirport: String?,
    @SerializedName(value = "flgto", alternate = ["arrap"]) val arrAirport: String?,
    @SerializedName("std") val std: Long?,
    @SerializedName("etd") val etd: Long?,
    @SerializedName("atd") val atd: Long?,
    @SerializedName("sta") val sta: Long?,
    @SerializedName("eta") val eta: Long?,
    @SerializedName("ata") val ata: Long?,
    @SerializedName(value = "standno", alternate = ["gate", "stand"]) val gate: String?,
    @SerializedName(value = "newtime", alternate = ["next_dep", "nextDeparture"]) val nextDeparture: Long?,
    @SerializedName(value = "task", alternate = ["task_type", "maintenanceTask"]) val task: String?,
    @SerializedName("radarStatus") val radarStatus: String?
)
