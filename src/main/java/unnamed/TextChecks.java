package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's text checks, as the compiler calls them from Java. */
public final class TextChecks {
    private TextChecks() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
