/*
 * Stores two values in a private SharedPreferences file named by PREFS_NAME: a long card id and a
 * boolean flip-side flag. Each getter returns a fixed default when its key is absent. Each setter
 * writes a single key through its own editor.
 */
package net.soldarix.braincards;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String MASTER_CARD_ID = "master_card_id";
    private static final String MASTER_CARD_FLIP_SIDE = "master_card_flip_side";
    public static final String PREFS_NAME = "BraincardsSettings";
    private SharedPreferences settings_;

    public Settings(Context context) {
        settings_ = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long masterCardId() {
        // Yields -1 until setMasterCardId has been called at least once.
        return settings_.getLong(MASTER_CARD_ID, -1);
    }

    public void setMasterCardId(long masterCardId) {
        SharedPreferences.Editor edit = settings_.edit();
        edit.putLong(MASTER_CARD_ID, masterCardId);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a following masterCardId() already sees the new value.
        edit.apply();
    }

    public boolean masterCardFlipSide() {
        // Defaults to true when the flag was never stored.
        return settings_.getBoolean(MASTER_CARD_FLIP_SIDE, true);
    }

    public void setMasterCardFlipSide(boolean flipSide) {
        SharedPreferences.Editor edit = settings_.edit();
        edit.putBoolean(MASTER_CARD_FLIP_SIDE, flipSide);
        edit.apply();
    }
}
