package net.zetetic.database.sqlcipher;

/** Stand-in for SQLCipher for Android's SQLiteDatabaseHook: only the type, as the app passes null. */
public interface SQLiteDatabaseHook {
}
