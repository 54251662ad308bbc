/*
 * Stand-in for the native libraries c++_shared, iconv and zbarjni, which no registry serves for
 * this machine. They only have to load: nothing in them is called once the ZBar API is the Java
 * stand-in in stubs/java.
 */
