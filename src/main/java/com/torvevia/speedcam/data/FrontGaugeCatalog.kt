/*
 * Turns live VehicleTelemetry into dashboard gauge cards and manages how those cards are laid out.
 * The built-in catalogue, plus one entry per custom CAN PID, supplies ids and titles. parseLayout
 * and serializeLayout round-trip a user's ordered card list as a compact JSON array, and packRows
 * splits that list into rows of at most twelve columns. For each card, buildSpec first calls
 * buildRawSpec to build the live text, arc progress and colour. For ids that statMetaFor knows, it
 * then adds average text, min/avg/max marker positions and a history series scaled to display
 * units. The object keeps no mutable state, so its outputs depend only on the arguments passed in.
 */
package com.torvevia.speedcam.data

import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless: every member is a constant list, a colour, or a function whose result depends only on
 * its arguments.
 */
object FrontGaugeCatalog {

    /**
     * Arc colour palette used by the card specs in this object; the names are referred to only
     * inside this object.
     */
    private val Cyan = Color(0xFF00E5FF)
    private val Sky = Color(0xFF38BDF8)
    private val Orange = Color(0xFFFF9100)
    private val Green = Color(0xFF00E676)
    private val Safe = Color(0xFF10B981)
    private val Amber = Color(0xFFFFAB00)
    private val Red = Color(0xFFFF1744)
    private val Magenta = Color(0xFFE040FB)
    private val Gold = Color(0xFFFFD600)
    private val ColdBlue = Color(0xFF29B6F6)
    /**
     * Slate is the colour several cards fall back to for invalid, absent or unknown readings.
     */
    private val Slate = Color(0xFF64748B)

    /** Total columns across the dashboard row. */
    const val TOTAL_GRID_COLS = 12

    /**
     * Ids here are the keys matched by buildRawSpec, statMetaFor and titleFor. The last argument
     * is the category label that groups gauges, and availableDefinitions returns the built-ins in
     * this list's order.
     */
    val BUILTIN_DEFINITIONS: List<GaugeDefinition> = listOf(
        GaugeDefinition("boost", "Turbo Boost", "Boost pressure (BAR / PSI) + cold/warm target", "Core"),
        GaugeDefinition("torque", "Engine Torque", "Estimated flywheel torque (Nm)", "Core"),
        GaugeDefinition("hp", "Horsepower", "Estimated engine power (BHP)", "Core"),
        GaugeDefinition("rpm", "Engine Speed", "Engine RPM, engaged gear & live speed", "Core"),
        GaugeDefinition("speed", "Vehicle Speed", "ECU speed (MPH or KM/H) & gear", "Core"),
        GaugeDefinition("fuel_rail", "Fuel Rail Press", "Actual vs target common-rail bar", "Air & Rail"),
        GaugeDefinition("true_map", "True MAP", "Unclamped 3.25-bar MAP or OBD MAP (kPa)", "Air & Rail"),
        GaugeDefinition("maf", "MAF Air Flow", "Mass air flow (g/s)", "Air & Rail"),
        GaugeDefinition("baro", "Baro Pressure", "Ambient barometric pressure (kPa)", "Air & Rail"),
        GaugeDefinition("vgt_act", "VGT Vane Actual", "Turbo VNT vane position & target dev %", "Air & Rail"),
        GaugeDefinition("vgt_tgt", "VGT Vane Target", "Requested turbo VNT position (%)", "Air & Rail"),
        GaugeDefinition("engine_load", "Engine Load", "Calculated ECU engine load (%)", "Air & Rail"),
        GaugeDefinition("pedal", "Accel Pedal", "Accelerator pedal demand (%)", "Air & Rail"),
        GaugeDefinition("inj_qty", "Injection Qty", "Main + post IQ fuel volume (mm³)", "Fuel & Trip"),
        GaugeDefinition("fuel_flow", "Fuel Flow", "Instantaneous fuel burn (L/h & L/m)", "Fuel & Trip"),
        GaugeDefinition("uk_mpg", "Instant MPG", "Live UK MPG & L/100km", "Fuel & Trip"),
        GaugeDefinition("trip_mpg", "Trip Avg MPG", "Session average UK MPG & litres used", "Fuel & Trip"),
        GaugeDefinition("fuel_temp", "Fuel Temp", "Common-rail return fuel temperature (°C)", "Fuel & Trip"),
        GaugeDefinition("coolant", "Coolant Temp", "ECT warm-up status & overheating guard", "Fluids"),
        GaugeDefinition("egt", "EGT Temp", "Exhaust gas / pre-turbo temperature (°C)", "Fluids"),
        GaugeDefinition("oil_temp", "Oil Temp", "Engine oil sump temperature (°C)", "Fluids"),
        GaugeDefinition("oil_level", "Oil Level", "Sump ultrasonic oil level (mm)", "Fluids"),
        GaugeDefinition("oil_press", "Oil Pressure", "Engine oil gallery pressure (kPa)", "Fluids"),
        GaugeDefinition("iat", "Intake Temp", "Intercooler charge air temp (°C)", "Fluids"),
        GaugeDefinition("dpf_dp", "DPF Diff Press", "Exhaust backpressure & soot load (kPa)", "Chassis"),
        GaugeDefinition("batt", "12V Rail", "Alternator & cranking voltage (V)", "Chassis"),
        GaugeDefinition("ibs_curr", "IBS Amps", "Battery charge/discharge & SOC %", "Chassis"),
        GaugeDefinition("brake_press", "Brake Booster", "Brake hydraulic pressure & switch", "Chassis"),
        GaugeDefinition("pb_volt", "MAP 5V Signal", "Aux MAP sensor voltage (V)", "Chassis")
    )

    /**
     * Seven-card default layout. Each card's column span comes from GaugeCardWidth.spanCols when
     * packRows runs, and style and text scale take FrontGaugeConfig's defaults because they are
     * omitted.
     */
    val DEFAULT_FRONT_GAUGES: List<FrontGaugeConfig> = listOf(
        FrontGaugeConfig("boost", GaugeCardWidth.MEDIUM, GaugeCardHeight.STANDARD),
        FrontGaugeConfig("rpm", GaugeCardWidth.MEDIUM, GaugeCardHeight.STANDARD),
        FrontGaugeConfig("torque", GaugeCardWidth.SMALL, GaugeCardHeight.COMPACT),
        FrontGaugeConfig("hp", GaugeCardWidth.SMALL, GaugeCardHeight.COMPACT),
        FrontGaugeConfig("fuel_rail", GaugeCardWidth.SMALL, GaugeCardHeight.COMPACT),
        FrontGaugeConfig("coolant", GaugeCardWidth.MEDIUM, GaugeCardHeight.COMPACT),
        FrontGaugeConfig("batt", GaugeCardWidth.MEDIUM, GaugeCardHeight.COMPACT)
    )

    /**
     * Four tall medium cards for boost, torque, power and RPM. Like the front list, it is a ready
     * value for parseLayout's fallback argument.
     */
    val DEFAULT_CORE_GAUGES: List<FrontGaugeConfig> = listOf(
        FrontGaugeConfig("boost", GaugeCardWidth.MEDIUM, GaugeCardHeight.TALL),
        FrontGaugeConfig("torque", GaugeCardWidth.MEDIUM, GaugeCardHeight.TALL),
        FrontGaugeConfig("hp", GaugeCardWidth.MEDIUM, GaugeCardHeight.TALL),
        FrontGaugeConfig("rpm", GaugeCardWidth.MEDIUM, GaugeCardHeight.TALL)
    )

    /** Built-ins plus one definition per custom CAN PID in [tel.customPids] order. */
    fun availableDefinitions(tel: VehicleTelemetry): List<GaugeDefinition> {
        // With no custom PIDs, the shared built-in list itself is returned; otherwise each call
        // builds a new combined list.
        if (tel.customPids.isEmpty()) return BUILTIN_DEFINITIONS
        // Each custom PID becomes the id "custom_" plus its map key, a prefix that titleFor and
        // buildRawSpec strip again. Entries follow the map's iteration order. A bitflag gets a
        // fixed description, and a blank unit is described as raw, for example "Custom CAN PID
        // (raw)".
        return BUILTIN_DEFINITIONS + tel.customPids.values.map { cp ->
            GaugeDefinition(
                id = "custom_${cp.key}",
                title = cp.label,
                shortDesc = if (cp.isBitFlag) "Custom CAN bitflag PID" else "Custom CAN PID (${cp.unit.ifBlank { "raw" }})",
                category = "Custom CAN"
            )
        }
    }

    /**
     * Resolves a display title from an id, with or without telemetry, and falls back to an
     * uppercased id or key so unknown ids still get a label.
     */
    fun titleFor(id: String, tel: VehicleTelemetry? = null): String {
        // Custom ids need telemetry to find their label.
        if (id.startsWith("custom_")) {
            val key = id.removePrefix("custom_")
            // If tel is null, the PID is absent or its label is blank, the bare key is uppercased
            // instead; for example, "custom_oilp" with no matching PID yields "OILP".
            return tel?.customPids?.get(key)?.label?.takeIf { it.isNotBlank() } ?: key.uppercase()
        }
        // Built-ins take the catalogue title, which differs from the uppercase card titles that
        // buildRawSpec renders, such as "Turbo Boost" versus "TURBO BOOST".
        return BUILTIN_DEFINITIONS.find { it.id == id }?.title ?: id.uppercase()
    }

    /**
     * Reads a layout written by serializeLayout. Null, blank, malformed or entry-less input
     * returns the caller's fallback, so a bad save yields an empty layout only if the fallback
     * itself is empty.
     */
    fun parseLayout(rawJson: String?, fallback: List<FrontGaugeConfig>): List<FrontGaugeConfig> {
        if (rawJson.isNullOrBlank()) return fallback
        return try {
            // The JSONArray constructor throws on malformed text, and the catch below turns that
            // into the fallback.
            val arr = JSONArray(rawJson)
            val list = mutableListOf<FrontGaugeConfig>()
            // Records ids already taken, so a duplicated id keeps only its first entry and that
            // entry's settings.
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects, such as numbers or nested arrays, are skipped
                // without discarding the rest of the layout.
                val o = arr.optJSONObject(i) ?: continue
                // The id is trimmed, so " boost " and "boost" are the same card. Ids are not
                // checked against the catalogue, so stale custom ids pass through and later render
                // as placeholders.
                val id = o.optString("id", "").trim()
                if (id.isBlank() || !seen.add(id)) continue
                // Missing "w", "h" and "s" keys default to the MEDIUM, STANDARD and DIAL names
                // before each enum's fromName resolves them.
                list.add(
                    FrontGaugeConfig(
                        id = id,
                        width = GaugeCardWidth.fromName(o.optString("w", GaugeCardWidth.MEDIUM.name)),
                        height = GaugeCardHeight.fromName(o.optString("h", GaugeCardHeight.STANDARD.name)),
                        style = GaugeDisplayStyle.fromName(o.optString("s", "DIAL")),
                        // Entries without "t" fall back to AUTO.
                        textScale = GaugeTextScale.fromName(o.optString("t", "AUTO"))
                    )
                )
            }
            // If every entry was skipped, as with [{}, 3], the fallback is returned rather than an
            // empty dashboard.
            if (list.isEmpty()) fallback else list
        } catch (_: Exception) {
            // Any exception raised while reading entries also lands here and yields the fallback.
            fallback
        }
    }

    /**
     * Writes the short keys id, w, h, s and t that parseLayout reads, using each enum's name. A
     * saved list therefore comes back in the same order, apart from blank or duplicate ids, which
     * parseLayout drops.
     */
    fun serializeLayout(items: List<FrontGaugeConfig>): String {
        val arr = JSONArray()
        items.forEach { g ->
            arr.put(
                JSONObject().apply {
                    put("id", g.id)
                    put("w", g.width.name)
                    put("h", g.height.name)
                    put("s", g.style.name)
                    put("t", g.textScale.name)
                }
            )
        }
        // Produces one JSON array string. An empty list gives "[]", which parseLayout reads as
        // having no entries and replaces with its fallback.
        return arr.toString()
    }

    /**
     * Pack cards into rows of [TOTAL_GRID_COLS] columns.
     */
    fun packRows(items: List<FrontGaugeConfig>): List<List<FrontGaugeConfig>> {
        // Rows keep input order. A row is closed either when the next card would overflow it or as
        // soon as it is exactly full.
        val rows = mutableListOf<MutableList<FrontGaugeConfig>>()
        var current = mutableListOf<FrontGaugeConfig>()
        var used = 0
        for (gauge in items) {
            // The span is clamped to 3..12 columns, so a row holds at most four cards and no
            // single card is wider than a row.
            val span = gauge.width.spanCols.coerceIn(3, TOTAL_GRID_COLS)
            // The current row is only closed if it already holds a card, so a first card always
            // fits. For example, with spans 6 and 4 already used (10 columns), a further 4-span
            // card would reach 14, so it starts a new row.
            if (current.isNotEmpty() && used + span > TOTAL_GRID_COLS) {
                rows.add(current)
                current = mutableListOf()
                used = 0
            }
            current.add(gauge)
            used += span
            // A row that reaches exactly 12 columns is closed at once so the next card starts a
            // fresh row; this also handles a lone full-width card.
            if (used >= TOTAL_GRID_COLS) {
                rows.add(current)
                current = mutableListOf()
                used = 0
            }
        }
        // Flushes the trailing partial row, so spans 6, 4, 4 give the rows [6,4] and [4]. Empty
        // input returns an empty list.
        if (current.isNotEmpty()) rows.add(current)
        return rows
    }

    /**
     * Range and display scaling for a gauge's min/avg/max stats, tracked under [trackerKey]
     * in [VehicleTelemetry.minMaxFor].
     */
    private data class StatRangeMeta(
        val trackerKey: String,
        val rangeMin: Float,
        val rangeMax: Float,
        val decimals: Int,
        /** Multiply raw stored value by this to get card display units (e.g. 14.5 for PSI). */
        val factor: Float = 1f
    )

    /**
     * Gives the tracker key, display range, decimals and unit factor for gauges with min/avg/max
     * stats. trip_mpg, custom ids and unknown ids return null, so buildSpec leaves their raw spec
     * untouched.
     */
    private fun statMetaFor(id: String, tel: VehicleTelemetry, usePsi: Boolean, useKmh: Boolean): StatRangeMeta? {
        /**
         * 14.5038 converts bar to PSI. The boost range is expressed in display units, while stored
         * stats stay in bar and are multiplied by factor in toProgress. For example, a 1.2 bar
         * profile is floored to 1.5 bar, giving 1.5 × 14.5038 ≈ 21.76 PSI.
         */
        val boostFactor = if (usePsi) 14.5038f else 1f
        val boostDecimals = if (usePsi) 1 else 2
        /**
         * Three tracker keys differ from the gauge id: speed reads "speed_mph", fuel_flow reads
         * "fuel_rate" and engine_load reads "load", matching the keys buildRawSpec passes to
         * minMaxFor. Profile-driven maxima have floors: redline at least 4200 rpm, torque at least
         * 350 Nm and power at least 150. The speed range is 130 mph or 210 km/h.
         */
        return when (id) {
            "boost" -> StatRangeMeta(
                "boost",
                0f,
                tel.profile.maxGaugeBoostBar.coerceAtLeast(1.5f) * boostFactor,
                boostDecimals,
                factor = boostFactor
            )
            "egt" -> StatRangeMeta("egt", 0f, 900f, 0)
            "rpm" -> StatRangeMeta("rpm", 0f, tel.profile.redlineRpm.coerceAtLeast(4200f), 0)
            "pedal" -> StatRangeMeta("pedal", 0f, 100f, 0)
            "speed" -> StatRangeMeta(
                "speed_mph",
                0f,
                if (useKmh) 210f else 130f,
                0,
                factor = if (useKmh) 1.60934f else 1f
            )
            "fuel_flow" -> StatRangeMeta("fuel_rate", 0f, 25f, 2)
            "uk_mpg" -> StatRangeMeta("uk_mpg", 0f, 90f, 1)
            "true_map" -> StatRangeMeta("true_map", 0f, 340f, 0)
            "inj_qty" -> StatRangeMeta("inj_qty", 0f, 92f, 1)
            "torque" -> StatRangeMeta("torque", 0f, tel.profile.maxGaugeTorqueNm.coerceAtLeast(350f), 0)
            "hp" -> StatRangeMeta("hp", 0f, tel.profile.maxGaugeHorsepower.coerceAtLeast(150f), 0)
            "iat" -> StatRangeMeta("iat", 0f, 90f, 0)
            "coolant" -> StatRangeMeta("coolant", 0f, 120f, 0)
            "fuel_temp" -> StatRangeMeta("fuel_temp", 0f, 100f, 0)
            "oil_temp" -> StatRangeMeta("oil_temp", 0f, 140f, 0)
            "oil_press" -> StatRangeMeta("oil_press", 0f, 600f, 0)
            "oil_level" -> StatRangeMeta("oil_level", 0f, 80f, 1)
            "baro" -> StatRangeMeta("baro", 85f, 110f, 0)
            "engine_load" -> StatRangeMeta("load", 0f, 100f, 0)
            "maf" -> StatRangeMeta("maf", 0f, 220f, 1)
            "brake_press" -> StatRangeMeta("brake_press", 0f, 100f, 0)
            "dpf_dp" -> StatRangeMeta("dpf_dp", 0f, 80f, 0)
            "ibs_curr" -> StatRangeMeta("ibs_curr", 0f, 40f, 1)
            "batt" -> StatRangeMeta("batt", 10.5f, 15f, 2)
            "fuel_rail" -> StatRangeMeta("fuel_rail", 0f, 2000f, 0)
            "vgt_act" -> StatRangeMeta("vgt_act", 0f, 100f, 1)
            "vgt_tgt" -> StatRangeMeta("vgt_tgt", 0f, 100f, 1)
            "pb_volt" -> StatRangeMeta("pb_volt", 0f, 5f, 2)
            else -> null
        }
    }

    // Maps a raw value into 0..1 of the meta range; IBS current uses its magnitude unscaled.
    private fun toProgress(id: String, meta: StatRangeMeta, span: Float, raw: Float?): Float? {
        // A missing or non-finite value yields null, so that marker gets no position.
        if (raw == null || raw.isInfinite() || raw.isNaN()) return null
        // IBS current is signed, so its magnitude is used and a -12 A discharge maps like 12 A;
        // its factor is the default 1 either way.
        val displayVal = if (id == "ibs_curr") kotlin.math.abs(raw) else raw * meta.factor
        // Example: 1.0 bar in PSI mode on a 0..21.76 range gives 14.50 / 21.76 ≈ 0.67. A battery
        // at 12.6 V on 10.5..15 gives 2.1 / 4.5 ≈ 0.47. Values outside the range clamp to 0 or 1.
        return ((displayVal - meta.rangeMin) / span).coerceIn(0f, 1f)
    }

    /**
     * Builds the full card spec: the live reading from buildRawSpec plus, for tracked gauges,
     * average text, min/avg/max marker positions and a history series in display units.
     */
    fun buildSpec(id: String, tel: VehicleTelemetry, usePsi: Boolean, useKmh: Boolean = false): GaugeRenderSpec {
        val raw = buildRawSpec(id, tel, usePsi, useKmh)
        // Gauges without stat metadata return the raw spec unchanged.
        val meta = statMetaFor(id, tel, usePsi, useKmh) ?: return raw
        val mm = tel.minMaxFor(meta.trackerKey)
        // Keeps the divisor in toProgress positive even if rangeMax equalled rangeMin.
        val span = (meta.rangeMax - meta.rangeMin).coerceAtLeast(0.001f)

        // Fold session peaks / battery extremes into the tracked min and max.
        var min = mm.min
        // These local min and max values feed only the marker positions. buildRawSpec folds the
        // same peaks separately into minText and maxText.
        var max = mm.max
        // Peaks count only above a threshold, so a near-zero value leaves the tracked max alone;
        // for example, a maxSpeedMph of 0.3 is ignored. Battery extremes below 5 V are treated as
        // absent.
        if (id == "speed") {
            if (tel.maxSpeedMph > 0.5f) max = maxOfNullable(max, tel.maxSpeedMph)
        } else if (id == "batt") {
            if (tel.battMinV >= 5f) min = minOfNullable(min, tel.battMinV)
            if (tel.battMaxV >= 5f) max = maxOfNullable(max, tel.battMaxV)
        } else if (id == "rpm") {
            if (tel.peakRpm > 0f) max = maxOfNullable(max, tel.peakRpm)
        } else if (id == "boost") {
            // peakBoostBar is in bar like the tracked stats, so toProgress applies the PSI factor
            // to both alike.
            if (tel.peakBoostBar > 0f) max = maxOfNullable(max, tel.peakBoostBar)
        } else if (id == "torque") {
            if (tel.peakTorqueNm > 0f) max = maxOfNullable(max, tel.peakTorqueNm)
        } else if (id == "hp") {
            if (tel.peakHorsepower > 0f) max = maxOfNullable(max, tel.peakHorsepower)
        }

        // copy keeps every raw field (value, unit, colour, min/max text) and adds only the stat
        // overlay. avgText is the tracker average times the factor, so a 40 mph average in km/h
        // mode shows 64. The history series is scaled by the same factor.
        return raw.copy(
            avgText = formatRangeVal(mm.avg?.times(meta.factor), meta.decimals),
            minProgress = toProgress(id, meta, span, min),
            avgProgress = toProgress(id, meta, span, mm.avg),
            maxProgress = toProgress(id, meta, span, max),
            history = tel.historyFor(meta.trackerKey).map { it * meta.factor }
        )
    }

    /**
     * Builds a card from current readings alone: value text, unit, arc progress in 0..1, arc
     * colour, tracked min/max text and an optional sub-label. While disconnected, most gauges show
     * "--" with zero progress.
     */
    private fun buildRawSpec(id: String, tel: VehicleTelemetry, usePsi: Boolean, useKmh: Boolean): GaugeRenderSpec {
        // Uses the same bar-to-PSI factor and precision as statMetaFor, so the text and the
        // markers agree.
        val boostFactor = if (usePsi) 14.5038f else 1f
        val boostDecimals = if (usePsi) 1 else 2

        // Custom ids are handled first and always return from this branch.
        if (id.startsWith("custom_")) {
            val key = id.removePrefix("custom_")
            // The key looks up the PID's live entry. If no such PID is present, the card gets the
            // grey AWAITING PID placeholder below.
            val cp = tel.customPids[key]
            return if (cp != null) {
                // Colour, text and progress share one precedence: invalid first, then bitflag
                // state, then the numeric value.
                val col = when {
                    !cp.valid -> Slate
                    cp.isBitFlag -> if (cp.flagOn) Safe else Amber
                    else -> Cyan
                }
                val valTxt = when {
                    !cp.valid -> "--"
                    cp.isBitFlag -> if (cp.flagOn) "ON" else "OFF"
                    else -> "%.1f".format(cp.value)
                }
                // A numeric PID has no known range, so its magnitude is read against a fixed 100:
                // -45 gives 0.45 and 250 clamps to 1.
                val prog = when {
                    !cp.valid -> 0f
                    // An OFF flag keeps a short arc of 0.1, while an invalid PID shows none.
                    cp.isBitFlag -> if (cp.flagOn) 1f else 0.1f
                    else -> (kotlin.math.abs(cp.value) / 100f).coerceIn(0f, 1f)
                }
                // Custom cards carry no tracked min/max. The unit shows STATE for flags and falls
                // back to CAN when blank.
                GaugeRenderSpec(
                    id = id,
                    title = cp.label.uppercase(),
                    valueText = valTxt,
                    unitText = if (cp.isBitFlag) "STATE" else cp.unit.ifBlank { "CAN" },
                    progress = prog,
                    arcColor = col,
                    minText = "--",
                    maxText = "--",
                    subLabel = "CUSTOM CAN"
                )
            } else {
                GaugeRenderSpec(
                    id = id,
                    title = key.uppercase(),
                    valueText = "--",
                    unitText = "CAN",
                    progress = 0f,
                    arcColor = Slate,
                    minText = "--",
                    maxText = "--",
                    subLabel = "AWAITING PID"
                )
            }
        }

        // Built-in gauges use the same ids as BUILTIN_DEFINITIONS. Each branch reads its tracker
        // stats by key for the min/max text.
        return when (id) {
            "boost" -> {
                val mm = tel.minMaxFor("boost")
                // PSI text comes from the telemetry's own boostPsi, while the arc and the min/max
                // text use boostBar.
                val value = if (!tel.isConnected) "--" else if (usePsi) "%.1f".format(tel.boostPsi) else "%.2f".format(tel.boostBar)
                val unit = if (usePsi) "PSI" else "BAR"
                // Status precedence is: cold target while warming up, then the plain warm-up
                // temperature, then the normal target, then nothing. A target at or below 0.05 bar
                // counts as absent.
                val status = if (tel.isConnected) {
                    // Warming up means the engine is above 400 rpm with coolant strictly between
                    // -35 and 70 °C.
                    val warmingUp = tel.rpm > 400f && tel.coolantTempC > -35f && tel.coolantTempC < 70f
                    if (warmingUp && tel.expectedBoostBar > 0.05f) {
                        // Example: coolant at 50 °C, 800 rpm and a 0.8 bar target give "COLD TGT
                        // 11.6" in PSI mode and "COLD TGT 0.80" in bar mode.
                        if (usePsi) "COLD TGT ${"%.1f".format(tel.expectedBoostBar * boostFactor)}" else "COLD TGT ${"%.2f".format(tel.expectedBoostBar)}"
                    } else if (warmingUp) {
                        "WARMUP ${tel.coolantTempC.toInt()}°C"
                    } else if (tel.expectedBoostBar > 0.05f) {
                        if (usePsi) "TGT ${"%.1f".format(tel.expectedBoostBar * boostFactor)}" else "TGT ${"%.2f".format(tel.expectedBoostBar)}"
                    } else null
                } else null
                // Progress is always bar over the profile maximum (floored at 1.5), so it does not
                // depend on the PSI setting. The overboost flag turns the arc red.
                GaugeRenderSpec(
                    id, "TURBO BOOST",
                    value, unit,
                    progress = if (!tel.isConnected) 0f else (tel.boostBar / tel.profile.maxGaugeBoostBar.coerceAtLeast(1.5f)).coerceIn(0f, 1f),
                    arcColor = if (tel.isOverboostWarning) Red else Cyan,
                    minText = formatRangeVal(mm.min?.times(boostFactor), boostDecimals),
                    maxText = formatRangeVal(maxOfNullable(mm.max, if (tel.peakBoostBar > 0f) tel.peakBoostBar else null)?.times(boostFactor), boostDecimals),
                    subLabel = status
                )
            }

            "torque" -> {
                val mm = tel.minMaxFor("torque")
                // Torque and horsepower follow one pattern: whole-number text, progress against a
                // floored profile maximum, and maxText folding in the session peak when positive.
                // For example, 280 Nm against the 350 floor gives 0.8.
                GaugeRenderSpec(
                    id, "ENGINE TORQUE",
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(tel.torqueNm),
                    unitText = "Nm",
                    progress = if (!tel.isConnected) 0f else (tel.torqueNm / tel.profile.maxGaugeTorqueNm.coerceAtLeast(350f)).coerceIn(0f, 1f),
                    arcColor = Orange,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(maxOfNullable(mm.max, if (tel.peakTorqueNm > 0f) tel.peakTorqueNm else null), 0)
                )
            }

            "hp" -> {
                val mm = tel.minMaxFor("hp")
                GaugeRenderSpec(
                    id, "HORSEPOWER",
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(tel.horsepower),
                    unitText = "BHP",
                    progress = if (!tel.isConnected) 0f else (tel.horsepower / tel.profile.maxGaugeHorsepower.coerceAtLeast(150f)).coerceIn(0f, 1f),
                    arcColor = Green,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(maxOfNullable(mm.max, if (tel.peakHorsepower > 0f) tel.peakHorsepower else null), 0)
                )
            }

            "egt" -> {
                // EGT is an integer reading on a fixed 0..900 °C scale; the arc turns Amber from
                // 520 and red from 700.
                val mm = tel.minMaxFor("egt")
                GaugeRenderSpec(
                    id, "EGT TEMP",
                    valueText = if (!tel.isConnected) "--" else tel.egtTempC.toString(),
                    unitText = "°C",
                    progress = if (!tel.isConnected) 0f else tel.egtTempC.coerceIn(0, 900) / 900f,
                    arcColor = if (tel.egtTempC >= 700) Red else if (tel.egtTempC >= 520) Amber else Orange,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "iat" -> {
                val mm = tel.minMaxFor("iat")
                // Intake temperature is clamped to 0..90 °C before dividing, so sub-zero air gives
                // an empty arc.
                GaugeRenderSpec(
                    id, "IAT TEMP",
                    valueText = if (!tel.isConnected) "--" else tel.intakeTempC.toString(),
                    unitText = "°C",
                    progress = if (!tel.isConnected) 0f else tel.intakeTempC.coerceIn(0, 90) / 90f,
                    arcColor = ColdBlue,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "maf" -> {
                val mm = tel.minMaxFor("maf")
                // MAF is read against 220 g/s, the same top as its stat range.
                GaugeRenderSpec(
                    id, "MAF FLOW",
                    valueText = if (!tel.isConnected) "--" else "%.1f".format(tel.mafGps),
                    unitText = "g/s",
                    progress = if (!tel.isConnected) 0f else (tel.mafGps / 220f).coerceIn(0f, 1f),
                    arcColor = Safe,
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1)
                )
            }

            "rpm" -> {
                val mm = tel.minMaxFor("rpm")
                // The profile redline, floored at 4200 rpm, sets both the progress scale and the
                // red zone, which starts 500 rpm below it. With a 4500 redline, the arc turns red
                // from 4000.
                val redline = tel.profile.redlineRpm.coerceAtLeast(4200f)
                GaugeRenderSpec(
                    id, "ENGINE SPEED",
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(tel.rpm),
                    unitText = "RPM",
                    progress = if (!tel.isConnected) 0f else (tel.rpm / redline).coerceIn(0f, 1f),
                    arcColor = if (tel.rpm >= redline - 500f) Red else Magenta,
                    subLabel = if (tel.isConnected) {
                        // A gear of 0 or below shows N. The speed in this sub-label is always in
                        // MPH, unlike on the speed card.
                        val gearText = if (tel.gear > 0) "G${tel.gear}" else "N"
                        "$gearText • ${"%.0f".format(tel.speedMph)} MPH"
                    } else null,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(maxOfNullable(mm.max, if (tel.peakRpm > 0f) tel.peakRpm else null), 0)
                )
            }

            "baro" -> {
                val mm = tel.minMaxFor("baro")
                // Baro spans 85..110 kPa, so 101 kPa gives (101 - 85) / 25 = 0.64.
                GaugeRenderSpec(
                    id, "BARO",
                    valueText = if (!tel.isConnected) "--" else tel.baroKpa.toString(),
                    unitText = "kPa",
                    progress = if (!tel.isConnected) 0f else ((tel.baroKpa - 85f) / 25f).coerceIn(0f, 1f),
                    arcColor = Sky,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "batt" -> {
                // Battery min/max text folds in the telemetry's own low and high voltages but
                // ignores values under 5 V, the same rule buildSpec uses for its markers.
                val mm = tel.minMaxFor("batt")
                val minBv = minOfNullable(mm.min, if (tel.battMinV >= 5f) tel.battMinV else null)
                val maxBv = maxOfNullable(mm.max, if (tel.battMaxV >= 5f) tel.battMaxV else null)
                GaugeRenderSpec(
                    id, "12V RAIL",
                    valueText = if (!tel.isConnected) "--" else "%.2f".format(tel.batteryVoltage),
                    unitText = "V",
                    progress = if (!tel.isConnected) 0f else ((tel.batteryVoltage - 10.5f) / 4.5f).coerceIn(0f, 1f),
                    arcColor = when {
                        // Colour bands are: Slate while disconnected, red below 11.8 V, Safe from
                        // 13.2 V and Amber in between.
                        !tel.isConnected -> Slate
                        tel.batteryVoltage < 11.8f -> Red
                        tel.batteryVoltage >= 13.2f -> Safe
                        else -> Amber
                    },
                    minText = formatRangeVal(minBv, 2),
                    maxText = formatRangeVal(maxBv, 2)
                )
            }

            "fuel_rail" -> {
                val mm = tel.minMaxFor("fuel_rail")
                // Rail pressure is read on a 0..2000 bar scale, and the target sub-label appears
                // only when the target is flagged valid.
                GaugeRenderSpec(
                    id, "RAIL PRESS",
                    valueText = if (!tel.isConnected) "--" else tel.fuelRailBar.toString(),
                    unitText = "bar",
                    progress = if (!tel.isConnected) 0f else (tel.fuelRailBar / 2000f).coerceIn(0f, 1f),
                    arcColor = Cyan,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0),
                    subLabel = if (tel.isConnected && tel.frpTargetValid) "TGT ${tel.frpTargetBar}" else null
                )
            }

            "fuel_flow" -> {
                // The tracker key is fuel_rate, not the gauge id.
                val mm = tel.minMaxFor("fuel_rate")
                // Below 10 L/h the value shows two decimals, otherwise one: 3.456 gives 3.46 and
                // 12.34 gives 12.3. The arc turns Amber from 7 L/h and red from 15 L/h.
                GaugeRenderSpec(
                    id, "FUEL FLOW",
                    valueText = if (!tel.isConnected) "--" else if (tel.fuelRateLh < 10f) "%.2f".format(tel.fuelRateLh) else "%.1f".format(tel.fuelRateLh),
                    unitText = "L/H",
                    progress = if (!tel.isConnected) 0f else (tel.fuelRateLh / 25f).coerceIn(0f, 1f),
                    arcColor = if (tel.fuelRateLh >= 15f) Red else if (tel.fuelRateLh >= 7f) Amber else Cyan,
                    minText = formatRangeVal(mm.min, 2),
                    maxText = formatRangeVal(mm.max, 2),
                    subLabel = if (tel.isConnected) "%.3f L/m".format(tel.fuelRateLpm) else null
                )
            }

            "uk_mpg" -> {
                val mm = tel.minMaxFor("uk_mpg")
                GaugeRenderSpec(
                    id, "INSTANT MPG",
                    valueText = when {
                        // Value precedence is: disconnected, then IDLE below 5 km/h, then CUT
                        // under 0.08 L/h, then a number above 0.5 MPG, otherwise "--".
                        !tel.isConnected -> "--"
                        tel.speedKmh < 5f -> "IDLE"
                        tel.fuelRateLh < 0.08f -> "CUT"
                        tel.fuelUkMpg > 0.5f -> "%.1f".format(tel.fuelUkMpg)
                        else -> "--"
                    },
                    unitText = "MPG",
                    progress = if (!tel.isConnected || tel.speedKmh < 5f) 0f else (tel.fuelUkMpg / 90f).coerceIn(0f, 1f),
                    arcColor = if (!tel.isConnected || tel.speedKmh < 5f) Amber else when {
                        // While moving, economy under 22 MPG is red, under 38 Amber and otherwise
                        // Safe. Idle or disconnected keeps the arc Amber.
                        tel.fuelUkMpg < 22f -> Red
                        tel.fuelUkMpg < 38f -> Amber
                        else -> Safe
                    },
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1),
                    subLabel = if (tel.isConnected && tel.fuelL100km > 0.1f) "%.1f L/100".format(tel.fuelL100km) else null
                )
            }

            "trip_mpg" -> {
                // Trip average is shown with or without a connection. Its min/max slots carry
                // litres used and miles instead of statistics, and progress uses an 80 MPG scale.
                GaugeRenderSpec(
                    id, "TRIP AVG",
                    valueText = if (tel.tripAvgUkMpg > 0.5f) "%.1f".format(tel.tripAvgUkMpg) else "--",
                    unitText = "MPG",
                    progress = (tel.tripAvgUkMpg / 80f).coerceIn(0f, 1f),
                    arcColor = Safe,
                    minText = "%.2fL".format(tel.tripFuelLiters),
                    maxText = "%.1fmi".format(tel.tripDistanceMiles),
                    subLabel = "%.2f L • %.1f mi".format(tel.tripFuelLiters, tel.tripDistanceMiles)
                )
            }

            "engine_load" -> {
                // The tracker key is load, not the gauge id.
                val mm = tel.minMaxFor("load")
                GaugeRenderSpec(
                    id, "ENG LOAD",
                    valueText = if (!tel.isConnected) "--" else tel.engineLoadPct.toString(),
                    unitText = "%",
                    progress = if (!tel.isConnected) 0f else (tel.engineLoadPct / 100f).coerceIn(0f, 1f),
                    arcColor = Safe,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "true_map" -> {
                val mm = tel.minMaxFor("true_map")
                // The title switches on trueMapValid, while the value is activeMapKpa in both
                // cases.
                val title = if (tel.trueMapValid) "TRUE MAP" else "INTAKE MAP"
                // The sub-label shows the MAP target when valid, otherwise the OBD MAP reading.
                // The arc is red from 295 kPa and orange above 255.
                GaugeRenderSpec(
                    id, title,
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(tel.activeMapKpa),
                    unitText = "kPa",
                    progress = if (!tel.isConnected) 0f else (tel.activeMapKpa / 340f).coerceIn(0f, 1f),
                    arcColor = if (tel.activeMapKpa >= 295f) Red else if (tel.activeMapKpa > 255f) Orange else Magenta,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0),
                    subLabel = if (tel.isConnected && tel.mapTargetValid) {
                        "TGT ${tel.mapTargetKpa}"
                    } else if (tel.isConnected) {
                        "OBD ${tel.mapKpa}"
                    } else null
                )
            }

            "inj_qty" -> {
                val mm = tel.minMaxFor("inj_qty")
                // Injection, VGT, fuel temperature, oil and brake cards also require their own
                // valid flag; otherwise they show "--" with zero progress.
                GaugeRenderSpec(
                    id, "INJ QTY",
                    valueText = if (!tel.isConnected || !tel.injValid) "--" else "%.1f".format(tel.injMm3),
                    unitText = "mm³",
                    progress = if (!tel.isConnected || !tel.injValid) 0f else (tel.injMm3 / 92f).coerceIn(0f, 1f),
                    arcColor = Gold,
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1)
                )
            }

            "pb_volt" -> {
                val mm = tel.minMaxFor("pb_volt")
                // On a 0..5 V scale, a valid voltage outside 0.25..4.85 V turns the arc red.
                GaugeRenderSpec(
                    id, "MAP 5V",
                    valueText = if (!tel.isConnected || !tel.pbVoltValid) "--" else "%.2f".format(tel.pbVolt),
                    unitText = "V",
                    progress = if (!tel.isConnected || !tel.pbVoltValid) 0f else (tel.pbVolt / 5f).coerceIn(0f, 1f),
                    arcColor = if (tel.pbVoltValid && (tel.pbVolt < 0.25f || tel.pbVolt > 4.85f)) Red else Sky,
                    minText = formatRangeVal(mm.min, 2),
                    maxText = formatRangeVal(mm.max, 2)
                )
            }

            "pedal" -> {
                val mm = tel.minMaxFor("pedal")
                // Pedal colour is Magenta from 95 %, Amber from 70 % and otherwise Safe.
                GaugeRenderSpec(
                    id, "PEDAL",
                    valueText = if (!tel.isConnected) "--" else tel.pedalPct.toString(),
                    unitText = "%",
                    progress = if (!tel.isConnected) 0f else (tel.pedalPct / 100f).coerceIn(0f, 1f),
                    arcColor = if (tel.pedalPct >= 95) Magenta else if (tel.pedalPct >= 70) Amber else Safe,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "speed" -> {
                // Speed stats are stored in mph. In km/h mode min and max are multiplied by
                // 1.60934, the same factor statMetaFor gives buildSpec.
                val mm = tel.minMaxFor("speed_mph")
                val dispVal = if (useKmh) tel.speedKmh else tel.speedMph
                // The display maximum is 130 mph or 210 km/h, so 65 mph gives 0.5.
                val dispMax = if (useKmh) 210f else 130f
                val mmFactor = if (useKmh) 1.60934f else 1f
                GaugeRenderSpec(
                    id, "SPEED",
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(dispVal),
                    unitText = if (useKmh) "KM/H" else "MPH",
                    progress = if (!tel.isConnected) 0f else (dispVal / dispMax).coerceIn(0f, 1f),
                    arcColor = Cyan,
                    minText = formatRangeVal(mm.min?.times(mmFactor), 0),
                    maxText = formatRangeVal(maxOfNullable(mm.max, if (tel.maxSpeedMph > 0.5f) tel.maxSpeedMph else null)?.times(mmFactor), 0),
                    subLabel = if (tel.isConnected) {
                        val gearText = if (tel.gear > 0) "G${tel.gear}" else "N"
                        // The sub-label shows the gear and then the speed in whichever unit the
                        // main value is not using.
                        val speedText = if (useKmh) "%.0f mph".format(tel.speedMph) else "%.0f km/h".format(tel.speedKmh)
                        "$gearText • $speedText"
                    } else null
                )
            }

            "vgt_act" -> {
                val mm = tel.minMaxFor("vgt_act")
                // Deviation is actual minus target. 60 % against 35 % gives +25, shown as "DEV
                // +25.0" with a red arc because it exceeds 20.
                val dev = tel.vgtVaneActualPct - tel.vgtVaneTargetPct
                GaugeRenderSpec(
                    id, "VGT ACT",
                    valueText = if (!tel.isConnected || !tel.vgtValid) "--" else "%.1f".format(tel.vgtVaneActualPct),
                    unitText = "%",
                    progress = if (!tel.isConnected || !tel.vgtValid) 0f else (tel.vgtVaneActualPct / 100f).coerceIn(0f, 1f),
                    arcColor = if (tel.vgtValid && kotlin.math.abs(dev) > 20f) Red else Cyan,
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1),
                    subLabel = if (tel.isConnected && tel.vgtValid) "DEV %+.1f".format(dev) else null
                )
            }

            "vgt_tgt" -> {
                val mm = tel.minMaxFor("vgt_tgt")
                // The target card uses the same valid gate and scale as the actual card but has no
                // deviation sub-label.
                GaugeRenderSpec(
                    id, "VGT TGT",
                    valueText = if (!tel.isConnected || !tel.vgtValid) "--" else "%.1f".format(tel.vgtVaneTargetPct),
                    unitText = "%",
                    progress = if (!tel.isConnected || !tel.vgtValid) 0f else (tel.vgtVaneTargetPct / 100f).coerceIn(0f, 1f),
                    arcColor = Orange,
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1)
                )
            }

            "fuel_temp" -> {
                val mm = tel.minMaxFor("fuel_temp")
                // Fuel temperature is clamped to 0..100 °C; the arc is Amber from 75 and red from
                // 88.
                GaugeRenderSpec(
                    id, "FUEL TEMP",
                    valueText = if (!tel.isConnected || !tel.fuelTempValid) "--" else tel.fuelTempC.toString(),
                    unitText = "°C",
                    progress = if (!tel.isConnected || !tel.fuelTempValid) 0f else tel.fuelTempC.coerceIn(0, 100) / 100f,
                    arcColor = if (!tel.isConnected || !tel.fuelTempValid) Cyan else if (tel.fuelTempC >= 88) Red else if (tel.fuelTempC >= 75) Amber else Sky,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "coolant" -> {
                val mm = tel.minMaxFor("coolant")
                // The badge and the arc colour share the thresholds 105, 70 and 40 °C: 85 °C reads
                // WARM OK in Safe, and 50 °C reads WARMING in Amber.
                val badge = when {
                    !tel.isConnected -> null
                    tel.coolantTempC >= 105f -> "HOT!"
                    tel.coolantTempC >= 70f -> "WARM OK"
                    tel.coolantTempC >= 40f -> "WARMING"
                    else -> "COLD"
                }
                GaugeRenderSpec(
                    id, "COOLANT",
                    valueText = if (!tel.isConnected) "--" else "%.0f".format(tel.coolantTempC),
                    unitText = "°C",
                    progress = if (!tel.isConnected) 0f else tel.coolantTempC.coerceIn(0f, 120f) / 120f,
                    arcColor = when {
                        !tel.isConnected -> Cyan
                        tel.coolantTempC >= 105f -> Red
                        tel.coolantTempC >= 70f -> Safe
                        tel.coolantTempC >= 40f -> Amber
                        else -> ColdBlue
                    },
                    subLabel = badge,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "oil_temp" -> {
                val mm = tel.minMaxFor("oil_temp")
                // Oil temperature at or below -35 °C is treated as no reading and shows N/A. The
                // colour is Slate only when the valid flag is off.
                GaugeRenderSpec(
                    id, "OIL TEMP",
                    valueText = if (!tel.isConnected || !tel.oilTempValid || tel.oilTempC <= -35) "N/A" else tel.oilTempC.toString(),
                    unitText = "°C",
                    progress = if (!tel.isConnected || !tel.oilTempValid || tel.oilTempC <= -35) 0f else tel.oilTempC.coerceIn(0, 140) / 140f,
                    arcColor = if (!tel.oilTempValid) Slate else if (tel.oilTempC >= 125) Red else if (tel.oilTempC >= 110) Amber else Gold,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "oil_press" -> {
                val mm = tel.minMaxFor("oil_press")
                val kpa = tel.oilPressureKpa
                // A zero or negative pressure shows "--" without a colour change; the scale is
                // 0..600 kPa.
                GaugeRenderSpec(
                    id, "OIL PRESS",
                    valueText = if (!tel.isConnected || !tel.oilPressureValid || kpa <= 0) "--" else kpa.toString(),
                    unitText = "kPa",
                    progress = if (!tel.isConnected || !tel.oilPressureValid) 0f else (kpa / 600f).coerceIn(0f, 1f),
                    arcColor = Green,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0)
                )
            }

            "oil_level" -> {
                val mm = tel.minMaxFor("oil_level")
                // A level below 25 mm reads LOW! in red, below 35 mm LOW in Amber, otherwise OK in
                // Safe; 30 mm gives LOW.
                GaugeRenderSpec(
                    id, "OIL LEVEL",
                    valueText = if (!tel.isConnected || !tel.oilLevelValid) "--" else "%.1f".format(tel.oilLevelMm),
                    unitText = "mm",
                    progress = if (!tel.isConnected || !tel.oilLevelValid) 0f else (tel.oilLevelMm / 80f).coerceIn(0f, 1f),
                    arcColor = when {
                        !tel.isConnected || !tel.oilLevelValid -> Slate
                        tel.oilLevelMm < 25f -> Red
                        tel.oilLevelMm < 35f -> Amber
                        else -> Safe
                    },
                    subLabel = if (!tel.isConnected || !tel.oilLevelValid) null else if (tel.oilLevelMm < 25f) "LOW!" else if (tel.oilLevelMm < 35f) "LOW" else "OK",
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1)
                )
            }

            "brake_press" -> {
                val mm = tel.minMaxFor("brake_press")
                val kpa = tel.brakePressKpa
                // Brake pressure is read on a 0..100 kPa scale, Amber from 22 and red from 45. The
                // switch sub-label appears whenever connected, even if the pressure reading is
                // invalid.
                GaugeRenderSpec(
                    id, "BRAKE",
                    valueText = if (!tel.isConnected || !tel.brakePressValid) "--" else kpa.toString(),
                    unitText = "kPa",
                    progress = if (!tel.isConnected || !tel.brakePressValid) 0f else (kpa / 100f).coerceIn(0f, 1f),
                    arcColor = when {
                        !tel.isConnected || !tel.brakePressValid -> Slate
                        kpa >= 45 -> Red
                        kpa >= 22 -> Amber
                        else -> Cyan
                    },
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0),
                    subLabel = if (tel.isConnected) (if (tel.brakeSwitchOn) "PEDAL ON" else "PEDAL OFF") else null
                )
            }

            "dpf_dp" -> {
                val mm = tel.minMaxFor("dpf_dp")
                val kpa = tel.dpfDiffPressKpa
                // Differential pressure turns Amber from 40 kPa. The soot sub-label appears only
                // when the soot value is positive.
                GaugeRenderSpec(
                    id, "DPF DIFF",
                    valueText = if (!tel.isConnected) "--" else kpa.toString(),
                    unitText = "kPa",
                    progress = if (!tel.isConnected) 0f else (kpa / 80f).coerceIn(0f, 1f),
                    arcColor = if (kpa >= 40) Amber else Cyan,
                    minText = formatRangeVal(mm.min, 0),
                    maxText = formatRangeVal(mm.max, 0),
                    subLabel = if (tel.isConnected && tel.dpfSootMass > 0) "SOOT ${tel.dpfSootMass}" else null
                )
            }

            "ibs_curr" -> {
                val mm = tel.minMaxFor("ibs_curr")
                // Current is shown with an explicit sign, and the arc uses its magnitude over 40
                // A. Below -0.5 A is red, from 0.2 A Safe and in between Cyan, so a -0.3 A draw
                // stays Cyan. The charge sub-label appears only for 0..100 %.
                GaugeRenderSpec(
                    id, "IBS AMPS",
                    valueText = if (!tel.isConnected || !tel.ibsBattCurrValid) "--" else "%+.1f".format(tel.ibsBattCurrentA),
                    unitText = "A",
                    progress = if (!tel.isConnected || !tel.ibsBattCurrValid) 0f else (kotlin.math.abs(tel.ibsBattCurrentA) / 40f).coerceIn(0f, 1f),
                    arcColor = when {
                        !tel.isConnected || !tel.ibsBattCurrValid -> Slate
                        tel.ibsBattCurrentA < -0.5f -> Red
                        tel.ibsBattCurrentA >= 0.2f -> Safe
                        else -> Cyan
                    },
                    minText = formatRangeVal(mm.min, 1),
                    maxText = formatRangeVal(mm.max, 1),
                    subLabel = if (tel.isConnected && tel.ibsSocPct in 0..100) "${tel.ibsSocPct}% • ${tel.ibsBattTempC}°C" else null
                )
            }

            else -> GaugeRenderSpec(id, id.uppercase(), "--", "", 0f, Slate, "--", "--")
        }
    }

    /**
     * Formats values for the min, max and average slots. Null, infinite or NaN gives "--".
     * Decimals of 2 or 1 set that precision, and any other count rounds to a whole number.
     * Kotlin's String.format follows the default locale, so the decimal separator may be a comma.
     */
    fun formatRangeVal(v: Float?, decimals: Int): String {
        val value = v ?: return "--"
        if (value.isInfinite() || value.isNaN()) return "--"
        return when (decimals) {
            2 -> "%.2f".format(value)
            1 -> "%.1f".format(value)
            else -> "%.0f".format(value)
        }
    }

    /**
     * Null-tolerant maximum: a null on one side yields the other value, and two nulls yield null,
     * so a missing peak never hides a tracked max.
     */
    fun maxOfNullable(a: Float?, b: Float?): Float? {
        return when {
            a != null && b != null -> maxOf(a, b)
            a == null -> b
            else -> a
        }
    }

    /**
     * Minimum counterpart with the same null rules, used for the battery low.
     */
    fun minOfNullable(a: Float?, b: Float?): Float? {
        return when {
            a != null && b != null -> minOf(a, b)
            a == null -> b
            else -> a
        }
    }
}
