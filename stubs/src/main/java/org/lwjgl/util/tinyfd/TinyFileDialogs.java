// Stand-in for Minecraft's LWJGL file dialog: the open dialog answers with the path the host's `pick` command gave, once.
package org.lwjgl.util.tinyfd;

public final class TinyFileDialogs {
    private static volatile String nextAnswer;

    private TinyFileDialogs() {
    }

    /** The host's `pick <path>`: the answer of the next dialog. */
    public static void pick(String path) {
        nextAnswer = path;
    }

    /** The chosen path, or null (cancelled) when no answer was given. */
    public static String tinyfd_openFileDialog(CharSequence title, CharSequence defaultPath, CharSequence filterPatterns,
                                               CharSequence filterDescription, boolean allowMultiple) {
        // Ignores the default path, filters and multi-select, unlike LWJGL, which opens a native
        // dialog using them.
        String answer = nextAnswer;
        nextAnswer = null;
        net.minecraft.client.Minecraft.getInstance().log("file dialog \"" + title + "\": " + (answer == null ? "cancelled" : answer));
        return answer;
    }
}
