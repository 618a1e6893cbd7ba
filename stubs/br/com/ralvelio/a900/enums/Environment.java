// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.enums;

public enum Environment {
    PRODUCTION
}
