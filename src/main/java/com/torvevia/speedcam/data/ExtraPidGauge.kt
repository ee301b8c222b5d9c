/*
 * Lists the optional diagnostic gauges, pairing each string key with a full label, a compact label
 * and a unit suffix. The companion holds key strings rather than enum entries, so membership is
 * tested with an entry's key, not the entry itself.
 */
package com.torvevia.speedcam.data

/**
 * Identifies an optional diagnostic gauge the user can turn on or off.
 *
 * [key] is the gauge's identifier. [shortLabel] is the compact label;
 * [label] is the full name.
 */
enum class ExtraPidGauge(val key: String, val label: String, val shortLabel: String, val unit: String) {
    OIL_TEMP("oil_temp", "Oil Temperature", "OIL TEMP", "°C"),
    OIL_LEVEL("oil_level", "Oil Level (Sump)", "OIL LVL", "mm"),
    OIL_PRESSURE("oil_pressure", "Oil Pressure", "OIL PRESS", "kPa"),
    FUEL_RAIL("fuel_rail", "Fuel Rail Pressure", "RAIL", "bar"),
    EGT("egt", "Exhaust Gas Temp", "EGT", "°C"),
    IAT("iat", "Intake Air Temp", "IAT", "°C"),
    MAF("maf", "Mass Air Flow", "MAF", "g/s"),
    TRUE_MAP("true_map", "True Unclamped MAP", "TRUE MAP", "kPa"),
    VGT_ACT("vgt_act", "VGT Vane Actual", "VGT ACT", "%"),
    VGT_TGT("vgt_tgt", "VGT Vane Target", "VGT TGT", "%"),
    ENGINE_LOAD("engine_load", "Engine Load", "LOAD", "%"),
    PEDAL_POS("pedal", "Accelerator Pedal", "PEDAL", "%"),
    DPF_DP("dpf_dp", "DPF Differential Press.", "DPF dP", "kPa"),
    /**
     * An empty unit marks a value with no physical unit, as for START_STOP and DTC_CODE too.
     */
    GEAR("gear", "Estimated Gear", "GEAR", ""),
    FUEL_RATE("fuel_rate", "Fuel Consumption Rate", "FUEL RATE", "L/h"),
    /**
     * The unit holds "UK" rather than a physical unit, marking the figure as miles per imperial
     * gallon.
     */
    UK_MPG("uk_mpg", "Instant UK MPG", "MPG", "UK"),
    INJ_QTY("inj_qty", "Injection Quantity", "INJ QTY", "mm3"),
    FUEL_TEMP("fuel_temp", "Fuel Temperature", "FUEL C", "°C"),
    BRAKE_PRESS("brake_press", "Brake Booster Press.", "BRK KPA", "kPa"),
    IBS_CURR("ibs_curr", "IBS Battery Current", "BATT A", "A"),
    START_STOP("start_stop", "Auto Start-Stop", "ASS", ""),
    DTC_CODE("dtc", "Active DTC Fault", "DTC", "");

    /**
     * Only OIL_TEMP, FUEL_RAIL and EGT are in this set.
     */
    companion object {
        /** Keys enabled by default. */
        val DEFAULT_ENABLED_KEYS: Set<String> = setOf(OIL_TEMP.key, FUEL_RAIL.key, EGT.key)
    }
}
