/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package androidx.core.text.util;

public class LinkifyCompat_$$ExternalSynthetic0 {
}
