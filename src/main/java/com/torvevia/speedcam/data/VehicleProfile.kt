/*
 * Defines the fixed set of vehicle profiles, each holding engine figures, gauge scale maximums and
 * an overboost warning threshold, and maps outside identifiers onto them. fromId takes free-form
 * strings such as ids, server slugs, numeric strings or aliases, and fromServerId matches the
 * integer serverProfileId. Both fall back to CIVIC_22_STAGE2_PLUS when nothing matches, so callers
 * always get a non-null profile.
 */
package com.torvevia.speedcam.data

import java.util.Locale

/**
 * Engine and gauge parameters for each supported vehicle.
 */
enum class VehicleProfile(
    val id: String,
    val serverProfileId: Int,
    val serverSlug: String,
    val displayName: String,
    val shortName: String,
    val engineCode: String,
    val displacementL: Float,
    val stockTorqueNm: Float,
    val stockHorsepower: Float,
    val maxGaugeBoostBar: Float,
    val maxGaugeTorqueNm: Float,
    val maxGaugeHorsepower: Float,
    val overboostWarningBar: Float,
    val redlineRpm: Float,
    val supportsStartStopDefeat: Boolean,
    val fuelType: String,
    val description: String,
    val isLegacyRestricted: Boolean = false
) {
    /**
     * This entry is the fallback for null or unmatched input in both lookups, so renaming or
     * removing it changes every fallback path.
     */
    CIVIC_22_STAGE2_PLUS(
        id = "civic_22_stage2_plus",
        serverProfileId = 2,
        serverSlug = "stage2",
        displayName = "2012 Honda Civic 2.2 Stage 2+",
        shortName = "Civic Stage 2+",
        engineCode = "N22B4 Stage 2+ (Hybrid/Decat)",
        displacementL = 2.2f,
        stockTorqueNm = 510f,
        stockHorsepower = 225f,
        maxGaugeBoostBar = 2.4f,
        maxGaugeTorqueNm = 560f,
        maxGaugeHorsepower = 260f,
        overboostWarningBar = 1.95f,
        redlineRpm = 4800f,
        supportsStartStopDefeat = true,
        fuelType = "Diesel (Stage 2+ Remap)",
        description = "2.2 i-DTEC File 17 (~225 HP / 510 Nm, 87 mm3 IQ, 1.67 bar warm target / 1.95 bar overboost, 1,750 bar rail cap, <70°C cold protection)."
    ),
    /**
     * Declaration order (2, 1, 0) differs from serverProfileId order, so ordinal cannot stand in
     * for serverProfileId.
     */
    TRAFIC_2024_DCI(
        id = "trafic_2024_dci",
        serverProfileId = 1,
        serverSlug = "trafic",
        displayName = "2024 Renault Trafic 2.0 Blue dCi",
        shortName = "Trafic M9R",
        engineCode = "M9R (Blue dCi / SCR)",
        displacementL = 2.0f,
        stockTorqueNm = 380f,
        stockHorsepower = 170f,
        maxGaugeBoostBar = 2.5f,
        maxGaugeTorqueNm = 450f,
        maxGaugeHorsepower = 220f,
        overboostWarningBar = 1.95f,
        redlineRpm = 4200f,
        supportsStartStopDefeat = true,
        fuelType = "Diesel (Blue dCi / AdBlue SCR)",
        description = "2.0L dCi Euro 6d-Full with variable-geometry turbo, 1.75 bar target / 1.95 bar overboost & SCR AdBlue."
    ),
    /**
     * This is the only entry that sets isLegacyRestricted; the others take the false default.
     */
    CIVIC_22_IDTEC(
        id = "civic_22_idtec",
        serverProfileId = 0,
        serverSlug = "civic",
        displayName = "2012 Honda Civic 2.2 i-DTEC (Stock Legacy)",
        shortName = "Civic N22B4 Stock",
        engineCode = "N22B4 (Bosch EDC17 Stock)",
        displacementL = 2.2f,
        stockTorqueNm = 350f,
        stockHorsepower = 150f,
        maxGaugeBoostBar = 2.0f,
        maxGaugeTorqueNm = 400f,
        maxGaugeHorsepower = 200f,
        overboostWarningBar = 1.7f,
        redlineRpm = 4500f,
        supportsStartStopDefeat = true,
        fuelType = "Diesel (Common-Rail)",
        description = "Legacy stock 150 HP ECU limits (File 17 remap will trigger false alarms).",
        isLegacyRestricted = true
    );

    companion object {
        /**
         * Resolves a profile from its id, server slug or a known alias; unknown values fall back to CIVIC_22_STAGE2_PLUS.
         */
        fun fromId(id: String?): VehicleProfile {
            // Null returns before trim is called, so it cannot reach the string calls below.
            if (id == null) return CIVIC_22_STAGE2_PLUS
            // Locale.ROOT keeps lowercasing the same on every device locale; for example, " Stage2
            // " becomes "stage2" and resolves to CIVIC_22_STAGE2_PLUS.
            val cleanId = id.trim().lowercase(Locale.ROOT)
            // The numeric aliases "0", "1" and "2" match the entries' serverProfileId values, so
            // "1" resolves as fromServerId(1) would. The else branch checks each entry's id and
            // serverSlug without regard to case, in declaration order, and falls back otherwise.
            return when (cleanId) {
                "trafic", "trafic_2024_dci", "1" -> TRAFIC_2024_DCI
                "civic_22_stage2_plus", "stage_2", "civic_stage2_plus", "stage2_plus", "stage2", "2" -> CIVIC_22_STAGE2_PLUS
                "civic_22_idtec", "civic_stock", "0", "civic", "stock" -> CIVIC_22_IDTEC
                else -> values().firstOrNull { it.id.equals(cleanId, ignoreCase = true) || it.serverSlug.equals(cleanId, ignoreCase = true) } ?: CIVIC_22_STAGE2_PLUS
            }
        }

        /**
         * The serverProfileId values 0, 1 and 2 are distinct, so at most one entry matches; for
         * example, 1 gives TRAFIC_2024_DCI and 7 gives CIVIC_22_STAGE2_PLUS.
         */
        fun fromServerId(profileId: Int): VehicleProfile =
            values().firstOrNull { it.serverProfileId == profileId } ?: CIVIC_22_STAGE2_PLUS
    }
}
