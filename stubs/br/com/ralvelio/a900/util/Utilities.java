// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.util;

public class Utilities {

    public static final Strings STRINGS = new Strings();

    private Utilities() {
    }

    public static final class Strings {

        private Strings() {
        }

        /**
         * Centres text in width characters with padChar, the odd one on the right; text at
         * least that wide comes back as it is.
         */
        public String center(String text, int width, char padChar) {
            String value = text == null ? "" : text;
            int padding = width - value.length();
            if (padding <= 0) {
                return value;
            }
            int left = padding / 2;
            return String.valueOf(padChar).repeat(left) + value + String.valueOf(padChar).repeat(padding - left);
        }
    }
}
