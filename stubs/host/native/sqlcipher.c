/*
 * Stand-in for SQLCipher for Android's native library, libsqlcipher.so, which is built for Android and cannot
 * load on the JVM. LornebexContentProvider.onCreate loads it by name; the Java stand-in in stubs/app
 * (net.zetetic.database.sqlcipher) does the database work on SQLite, so this library holds nothing. The build
 * compiles it for the machine's own architecture (Arm or x86) and the tests find it on java.library.path.
 */
