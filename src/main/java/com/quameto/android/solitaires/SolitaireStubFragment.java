package com.quameto.android.solitaires;

import android.app.Fragment;

/**
 * Base of the app's screens that the settings activity hosts as framework fragments.
 */
public class SolitaireStubFragment extends Fragment {
}
