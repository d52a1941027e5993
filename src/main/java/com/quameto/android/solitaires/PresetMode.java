package com.quameto.android.solitaires;

/** How the next deal's preset (the seed) is chosen; the name is stored in the pref "presetMode". */
enum PresetMode {
	LEGACY, RANDOM, CUSTOM, DIFFICULTY, INCREMENTAL
}
