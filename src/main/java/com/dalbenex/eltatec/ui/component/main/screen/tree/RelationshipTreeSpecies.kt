/*
 * Maps a backend string to one of five tree species and answers every drawing question for that
 * species: a seasonal colour set, the leaf form for a tone number, how firmly leaves hold, canopy
 * density, whether a squirrel or falling cones appear, and a growth habit for the shape code. Each
 * member is a pure lookup on the enum constant plus the RealWorldSeason passed in, so there is no
 * shared state and no required call order. Most of them test for PINE before any generic rule.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

// Tree species picked by its backend string value, with the seasonal colours, leaf forms
// and growth habit used to draw the relationship tree.
enum class RelationshipTreeSpecies(val serverValue: String) {
    OAK("oak"),
    CHERRY("cherry"),
    WILLOW("willow"),
    PINE("pine"),
    GINKGO("ginkgo");

    companion object {
        /**
         * Tone number that keeps a cherry leaf ROUND in spring in leafForm; index 3 of the spring
         * cherry palette is the same colour as the first entry of the spring oak palette.
         */
        const val CherryLeafTone = 3
        /**
         * Tone number drawn as SNOW on a winter pine; index 2 of the winter pine palette is the
         * shared snow colour.
         */
        const val PineSnowTone = 2

        /**
         * Fallback species for null or unrecognised backend values.
         */
        val standard: RelationshipTreeSpecies get() = OAK

        fun fromServerValue(value: String?): RelationshipTreeSpecies {
            // Exact, case-sensitive match against serverValue, so null or an unknown string such
            // as "Oak" yields OAK rather than an error.
            return entries.firstOrNull { it.serverValue == value } ?: standard
        }
    }

    /**
     * Builds the palette for this species in a season. Bark, snow and the dark tone never change,
     * and the mound colour depends only on the season. The foliage list and a local accent colour
     * come from the when below. That accent ends up only as the second list in pageTheme, while
     * the returned cone field is the fixed value written in the constructor call.
     */
    internal fun approvedColors(season: RealWorldSeason): TreeApprovedColors {
        val bark = doubleArrayOf(0.42, 0.33, 0.27)
        val mound = when (season) {
            RealWorldSeason.SPRING -> doubleArrayOf(0.62, 0.74, 0.42)
            RealWorldSeason.SUMMER -> doubleArrayOf(0.47, 0.63, 0.33)
            RealWorldSeason.AUTUMN -> doubleArrayOf(0.66, 0.60, 0.38)
            RealWorldSeason.WINTER -> doubleArrayOf(0.95, 0.95, 0.97)
        }
        val snow = doubleArrayOf(0.97, 0.97, 0.98)
        val pine = doubleArrayOf(0.23, 0.21, 0.20)

        val foliage: List<DoubleArray>
        val cone: DoubleArray
        // Branch order matters: the three pine cases come first so a winter pine keeps its needle
        // colours. Every other species in winter then collapses to a single snow foliage entry
        // with the dark tone as accent, and only after that are species and season pairs matched.
        // Autumn for oak, cherry and willow lands in their unqualified branches. GINKGO has no
        // named case and falls to the last three season branches, so its autumn colours come from
        // else.
        when {
            this == PINE && season == RealWorldSeason.WINTER -> {
                foliage = listOf(
                    doubleArrayOf(0.18, 0.34, 0.24),
                    doubleArrayOf(0.22, 0.38, 0.26),
                    snow,
                )
                cone = doubleArrayOf(0.18, 0.36, 0.24)
            }
            this == PINE && season == RealWorldSeason.SPRING -> {
                foliage = listOf(
                    doubleArrayOf(0.22, 0.42, 0.26),
                    doubleArrayOf(0.30, 0.50, 0.30),
                    doubleArrayOf(0.50, 0.68, 0.34),
                )
                cone = doubleArrayOf(0.20, 0.40, 0.26)
            }
            this == PINE -> {
                foliage = listOf(
                    doubleArrayOf(0.20, 0.40, 0.25),
                    doubleArrayOf(0.26, 0.46, 0.28),
                    doubleArrayOf(0.32, 0.52, 0.30),
                )
                cone = doubleArrayOf(0.20, 0.40, 0.26)
            }
            season == RealWorldSeason.WINTER -> {
                foliage = listOf(snow)
                cone = pine
            }
            this == OAK && season == RealWorldSeason.SPRING -> {
                foliage = listOf(
                    doubleArrayOf(0.56, 0.745, 0.31),
                    doubleArrayOf(0.70, 0.83, 0.42),
                    doubleArrayOf(0.47, 0.68, 0.28),
                )
                cone = doubleArrayOf(0.40, 0.62, 0.20)
            }
            this == OAK && season == RealWorldSeason.SUMMER -> {
                foliage = listOf(
                    doubleArrayOf(0.24, 0.50, 0.24),
                    doubleArrayOf(0.33, 0.60, 0.28),
                    doubleArrayOf(0.43, 0.66, 0.32),
                )
                cone = doubleArrayOf(0.33, 0.60, 0.28)
            }
            this == OAK -> {
                foliage = listOf(
                    doubleArrayOf(0.908, 0.782, 0.339),
                    doubleArrayOf(0.902, 0.689, 0.32),
                    doubleArrayOf(0.864, 0.467, 0.338),
                    doubleArrayOf(0.84, 0.325, 0.17),
                    doubleArrayOf(0.62, 0.30, 0.16),
                )
                cone = doubleArrayOf(0.62, 0.30, 0.16)
            }
            this == CHERRY && season == RealWorldSeason.SPRING -> {
                foliage = listOf(
                    doubleArrayOf(0.965, 0.850, 0.865),
                    doubleArrayOf(0.95, 0.76, 0.80),
                    doubleArrayOf(0.92, 0.66, 0.74),
                    doubleArrayOf(0.56, 0.745, 0.31),
                )
                cone = doubleArrayOf(0.82, 0.38, 0.52)
            }
            this == CHERRY && season == RealWorldSeason.SUMMER -> {
                foliage = listOf(
                    doubleArrayOf(0.26, 0.48, 0.24),
                    doubleArrayOf(0.34, 0.56, 0.27),
                    doubleArrayOf(0.42, 0.62, 0.30),
                )
                cone = doubleArrayOf(0.30, 0.55, 0.26)
            }
            this == CHERRY -> {
                foliage = listOf(
                    doubleArrayOf(0.78, 0.25, 0.18),
                    doubleArrayOf(0.86, 0.42, 0.22),
                    doubleArrayOf(0.70, 0.20, 0.20),
                    doubleArrayOf(0.90, 0.60, 0.30),
                )
                cone = doubleArrayOf(0.62, 0.18, 0.16)
            }
            this == WILLOW && season == RealWorldSeason.SPRING -> {
                foliage = listOf(
                    doubleArrayOf(0.72, 0.84, 0.40),
                    doubleArrayOf(0.64, 0.80, 0.36),
                    doubleArrayOf(0.80, 0.88, 0.50),
                )
                cone = doubleArrayOf(0.42, 0.60, 0.18)
            }
            this == WILLOW && season == RealWorldSeason.SUMMER -> {
                foliage = listOf(
                    doubleArrayOf(0.45, 0.66, 0.30),
                    doubleArrayOf(0.55, 0.72, 0.34),
                    doubleArrayOf(0.38, 0.60, 0.28),
                )
                cone = doubleArrayOf(0.34, 0.56, 0.24)
            }
            this == WILLOW -> {
                foliage = listOf(
                    doubleArrayOf(0.86, 0.78, 0.36),
                    doubleArrayOf(0.80, 0.70, 0.30),
                    doubleArrayOf(0.70, 0.68, 0.32),
                )
                cone = doubleArrayOf(0.62, 0.50, 0.12)
            }
            season == RealWorldSeason.SPRING -> {
                foliage = listOf(
                    doubleArrayOf(0.62, 0.80, 0.36),
                    doubleArrayOf(0.70, 0.84, 0.44),
                    doubleArrayOf(0.56, 0.74, 0.32),
                )
                cone = doubleArrayOf(0.40, 0.60, 0.20)
            }
            season == RealWorldSeason.SUMMER -> {
                foliage = listOf(
                    doubleArrayOf(0.36, 0.62, 0.30),
                    doubleArrayOf(0.44, 0.68, 0.34),
                    doubleArrayOf(0.30, 0.56, 0.28),
                )
                cone = doubleArrayOf(0.32, 0.56, 0.26)
            }
            else -> {
                foliage = listOf(
                    doubleArrayOf(0.98, 0.82, 0.20),
                    doubleArrayOf(0.96, 0.74, 0.16),
                    doubleArrayOf(0.99, 0.88, 0.36),
                )
                cone = doubleArrayOf(0.76, 0.54, 0.06)
            }
        }

        // In winter the page theme's first colour is a fixed value; otherwise it is the first
        // foliage entry. Every branch above gives foliage at least one entry, so foliage[0] cannot
        // fail.
        val architecture = when {
            season == RealWorldSeason.WINTER -> doubleArrayOf(0.80, 0.86, 1.0)
            else -> foliage[0]
        }
        return TreeApprovedColors(
            bark = bark,
            foliage = foliage,
            mound = mound,
            cone = doubleArrayOf(0.56, 0.38, 0.23),
            squirrel = doubleArrayOf(0.74, 0.40, 0.20),
            squirrelEye = pine,
            pageTheme = PageTheme(architecture.toList(), cone.toList()),
        )
    }

    /**
     * Chooses a leaf form from the season and a tone number, which is compared only with the two
     * companion constants; ginkgo reaches the else branch and gets FAN. Example: CHERRY in SPRING
     * gives PETAL for tone 0 and ROUND for tone 3, while any non-pine species in WINTER gives SNOW
     * whatever the tone.
     */
    internal fun leafForm(season: RealWorldSeason, tone: Int): LeafForm {
        if (this == PINE) {
            // In winter the pine's snow tone is drawn as snow on the needles.
            return if (season == RealWorldSeason.WINTER && tone == PineSnowTone) {
                LeafForm.SNOW
            } else {
                LeafForm.NEEDLE
            }
        }
        // Reached only by non-pine species, so winter overrides every species-specific form below.
        if (season == RealWorldSeason.WINTER) return LeafForm.SNOW
        return when (this) {
            OAK -> LeafForm.ALMOND
            CHERRY -> if (season == RealWorldSeason.SPRING && tone != CherryLeafTone) {
                LeafForm.PETAL
            } else {
                LeafForm.ROUND
            }
            WILLOW -> LeafForm.LANCE
            else -> LeafForm.FAN
        }
    }

    /**
     * Returns 0.0 for pine needles, 0.5 for any other pine form such as winter snow, and 1.0 for
     * every form on the other species.
     */
    internal fun leafHold(form: LeafForm): Double {
        return when {
            this == PINE && form == LeafForm.NEEDLE -> 0.0
            this == PINE -> 0.5
            else -> 1.0
        }
    }

    /**
     * Pine stays at full density all year. The others are at 1.0 in summer, 0.9 in autumn, 0.85 in
     * spring and 0.30 in winter.
     */
    internal fun leafDensity(season: RealWorldSeason): Double {
        if (this == PINE) return 1.0
        return when (season) {
            RealWorldSeason.SPRING -> 0.85
            RealWorldSeason.SUMMER -> 1.0
            RealWorldSeason.AUTUMN -> 0.9
            RealWorldSeason.WINTER -> 0.30
        }
    }

    // Only a pine hosts the squirrel, and not in winter.
    internal fun hostsSquirrel(season: RealWorldSeason): Boolean {
        return this == PINE && season != RealWorldSeason.WINTER
    }

    // A pine drops its cones in autumn and winter.
    internal fun dropsCones(season: RealWorldSeason): Boolean {
        return this == PINE && (season == RealWorldSeason.AUTUMN || season == RealWorldSeason.WINTER)
    }

    /**
     * The getter builds a new Habit on every access rather than caching one. The species differ in
     * the positional numbers, both Laterals groups and the named values. For example,
     * leavesPerBranch has 7 entries for oak and cherry, 6 for willow and ginkgo, and 10 for pine,
     * whose first entry is 0. Only willow and pine pass droop and leafClustering, and windResponse
     * is given for willow, pine and ginkgo.
     */
    internal val habit: RelationshipTreeShape.Habit
        get() = when (this) {
            OAK -> RelationshipTreeShape.Habit(
                6, 0.30, 0.05,
                0.00..0.24, 0.74..0.84, RelationshipTreeShape.Laterals(2, 0.0, 0.60..1.0, 0.60..0.74, false, null),
                RelationshipTreeShape.Laterals(1, 0.5, 0.60..1.0, 0.60..0.74, false, null), lightPull = 0.07, maximumTilt = 1.30,
                leavesPerBranch = listOf(5, 5, 5, 5, 5, 4, 4), leafAngle = 0.55..1.20,
                leafLength = 0.026..0.038, leanScale = 1.0,
            )
            CHERRY -> RelationshipTreeShape.Habit(
                6, 0.22, 0.055,
                0.25..0.50, 0.72..0.82, RelationshipTreeShape.Laterals(2, 0.0, 0.75..1.10, 0.70..0.84, false, null),
                RelationshipTreeShape.Laterals(1, 0.6, 0.70..1.05, 0.66..0.80, false, null), lightPull = 0.05, maximumTilt = 1.40,
                leavesPerBranch = listOf(5, 5, 5, 5, 5, 4, 4), leafAngle = 0.50..1.20,
                leafLength = 0.024..0.034, leanScale = 1.0,
            )
            WILLOW -> RelationshipTreeShape.Habit(
                5, 0.34, 0.055,
                0.0..0.15, 0.78..0.86, RelationshipTreeShape.Laterals(2, 0.4, 0.70..1.0, 0.85..1.0, false, null),
                RelationshipTreeShape.Laterals(2, 0.4, 0.30..0.60, 1.0..1.3, false, null), lightPull = 0.04, maximumTilt = 3.0473448739820994,
                droop = 1.4, leavesPerBranch = listOf(3, 3, 4, 6, 7, 7), leafAngle = 0.15..0.45,
                leafLength = 0.030..0.042, leafClustering = 1.0, leanScale = 1.20, windResponse = 0.25,
            )
            // Pine is the only habit whose first Laterals group passes true and a non-null final
            // value of 1.25.
            PINE -> RelationshipTreeShape.Habit(
                9, 0.17, 0.05,
                0.0..0.04, 0.88..0.92, RelationshipTreeShape.Laterals(3, 0.3, 1.30..1.45, 1.0..1.0, true, 1.25),
                RelationshipTreeShape.Laterals(2, 0.0, 0.50..0.80, 0.40..0.50, false, null), lightPull = 0.0, maximumTilt = 1.75,
                droop = 0.2, leavesPerBranch = listOf(0, 8, 8, 8, 8, 8, 8, 8, 8, 8), leafAngle = 0.50..1.0,
                leafLength = 0.032..0.042, leafClustering = 1.3, leanScale = 0.60, windResponse = 0.65,
            )
            GINKGO -> RelationshipTreeShape.Habit(
                5, 0.32, 0.05,
                0.0..0.12, 0.80..0.88, RelationshipTreeShape.Laterals(1, 0.4, 0.35..0.6, 0.60..0.75, false, null),
                RelationshipTreeShape.Laterals(1, 0.3, 0.35..0.65, 0.60..0.72, false, null), lightPull = 0.10, maximumTilt = 1.10,
                leavesPerBranch = listOf(4, 5, 6, 6, 6, 6), leafAngle = 0.40..1.10,
                leafLength = 0.030..0.040, leanScale = 0.80, windResponse = 0.40,
            )
        }
}
