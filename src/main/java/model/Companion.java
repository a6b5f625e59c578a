package model;

/** UpdateInfo's companion object. */
public final class Companion {
}
