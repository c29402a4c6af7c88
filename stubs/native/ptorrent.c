/*
 * Stand-in for the native torrent engine libptorrent.so, which cannot be had here. It only makes
 * the library loadable, so that PTorrentApplication's own loading code runs; under Robolectric the
 * engine shadows in stubs/shadows answer every native method.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
