/*
 * Stand-in for libKeySharp_Android_Core.so, the third-party crypto library that AppIron loads
 * before its own native library. It can't be had here, and the stand-in of AppIron's native
 * library calls nothing in it, so this library is empty: it only lets System.loadLibrary succeed.
 */
