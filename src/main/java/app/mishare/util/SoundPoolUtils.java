/*
 * Plays a sound resource through one lazily built SoundPool limited to a single stream. The first
 * request for a resource loads it and records the sample id as pending. When loading completes the
 * sound plays and its id is cached by resource, so later requests play the cached id directly.
 */
package app.mishare.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Objects;

public abstract class SoundPoolUtils {
    /**
     * Maps a resource id to its loaded sample id and is filled only when a load completes.
     */
    private static final HashMap<Integer, Integer> loadedSoundIds = new HashMap<>();
    /** Resource of each sample id whose load has started but not yet completed. */
    private static final HashMap<Integer, Integer> pendingSoundRes = new HashMap<>();
    private static SoundPool soundPool;

    private static SoundPool getSoundPool() {
        if (soundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // With one stream, starting a sound can stop one that is already playing.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attributes)
                    .build();
        }
        return soundPool;
    }

    private static void onLoadComplete(int soundRes, SoundPool soundPool, int soundId, int status) {
        Log.d("SoundPoolUtils", "onLoadComplete");
        getSoundPool().play(soundId, 1f, 1f, 1, 0, 1f);
        loadedSoundIds.put(soundRes, soundId);
    }

    public static void playSound(Context context, int soundRes) {
        Log.d("SoundPoolUtils", "paly");

        // The listener maps each loaded sample id back to the resource it was loaded for.
        getSoundPool().setOnLoadCompleteListener((sp, sid, status) -> {
            Integer res = pendingSoundRes.remove(sid);
            if (res != null) {
                onLoadComplete(res, sp, sid, status);
            }
        });

        if (loadedSoundIds.containsKey(soundRes) && Objects.nonNull(loadedSoundIds.get(soundRes))) {
            Integer soundId = loadedSoundIds.get(soundRes);
            getSoundPool().play(soundId, 1f, 1f, 1, 0, 1f);
        } else {
            // A request for a resource that is still loading starts another load, because the
            // cache is filled only on completion.
            pendingSoundRes.put(getSoundPool().load(context, soundRes, 1), soundRes);
        }
    }
}
