/*
 * Fixed table of native library bundles for four ABIs, each with a size, a SHA-256 digest and
 * digests for its four shared libraries. choose matches a device's ABI preference list against
 * this table and also checks the process word size. A 64-bit process can only load arm64-v8a or
 * x86_64, and a 32-bit one only the other two.
 */
package com.qualevio.android.media

object NativePackages {
    /**
     * Keyed by ABI name, and each key equals its package's abi field, so lookups by device ABI
     * return the matching bundle.
     */
    val all = mapOf(
        "arm64-v8a" to NativePackage("arm64-v8a", 11956997L, "f40156aa5f8a8de701128890cfb678cfdebcfef57e7be3e3d1b6d7c842e05224", mapOf("libonnxruntime.so" to "33847ad43bffe204699fd4a27f7f3603452a8cdaf2f9a44983a0bc31ffcf2da1", "libsherpa-onnx-c-api.so" to "c85e2382e2ca12b0513826be926eaccfea896b4cbf568182e287671ba526f80d", "libsherpa-onnx-cxx-api.so" to "5eabb2bcf5a8af66aeab37431c09fab4a9c65cdebf02bd7e50f8c589044bd70e", "libsherpa-onnx-jni.so" to "3c6492ea91ea68fd3b72b9495efdde6dd913f6b58c387e3b07389cf335f4d26f")),
        "armeabi-v7a" to NativePackage("armeabi-v7a", 10999742L, "02a02d47e1aca863c33a38a2982e52bb879679e5be6f4d8f4d7f990b3d94b0b1", mapOf("libonnxruntime.so" to "7a8f17a707e52e0ac3a026be319272876d9eae61f4bb19585292772d785f7744", "libsherpa-onnx-c-api.so" to "2294b9cc929ca0d22c5da52864ec8176f8fd119a739c9d594384763f6101d33f", "libsherpa-onnx-cxx-api.so" to "c5517f3ce8a6f84f18bd0f814331c6069140d59df60030581cb83308572d8da7", "libsherpa-onnx-jni.so" to "3d6b6daf6d23162dceb1df91ac075a42a09b60fafb5f9400cba22562f10a1dc0")),
        "x86_64" to NativePackage("x86_64", 13366212L, "ba9df9c11880e00a9719a4c2b1d51b1fa72c91f207997cb4ceb40a334ad938b7", mapOf("libonnxruntime.so" to "087e84297cad64acb823c3d901d6e0cc934e91add7cdb20da802cd1c0bea5c3e", "libsherpa-onnx-c-api.so" to "631ca2828e47b61d8afe4b3c75a157423cbafaba6f8c0db89c27d21f1b173d9a", "libsherpa-onnx-cxx-api.so" to "09cd2ea23b15ae3234b0b4678fbef14639c58792dd36d2cd435c030dc030c5d0", "libsherpa-onnx-jni.so" to "1dc24c88fb364f1022a5217b70ab3bc3c9cae3120ae2e1ed358e1f68ed120b04")),
        "x86" to NativePackage("x86", 13582554L, "b8d64e2feefb294077bb9e925eaa076c911a8ced72359789ef6f5ddaba00454e", mapOf("libonnxruntime.so" to "fcb6cd80415f7951e58fdd8158a238946dce3710d5fee492b67174d5131f9eee", "libsherpa-onnx-c-api.so" to "fc08ee45be6eaafde43e128f22f130aec4ef2c5362e44d95f7ae54e9ad6e752e", "libsherpa-onnx-cxx-api.so" to "f7677ec51867f2774b3e6749e1d44fedc6973077a10d251ba54f695c1377fa24", "libsherpa-onnx-jni.so" to "04831b079ebd68557b6e9605f90be1dc76118973ee1aef5a75cc0d0889dc3778")),
    )

    /**
     * Walks abis in order and returns the first ABI that has an entry and whose 64-bit class
     * matches is64Bit. Only arm64-v8a and x86_64 count as 64-bit, and unknown ABIs are skipped.
     * For example, [arm64-v8a, armeabi-v7a] with is64Bit false gives armeabi-v7a, and with true
     * gives arm64-v8a. An empty list or no match throws IllegalStateException with a Chinese
     * unsupported-architecture message.
     */
    fun choose(abis: List<String>, is64Bit: Boolean): NativePackage = abis.firstNotNullOfOrNull { abi -> val p = all[abi]; val abiIs64Bit=abi in listOf("arm64-v8a","x86_64"); if (p != null&&abiIs64Bit==is64Bit) p else null } ?: error("当前手机架构暂不支持离线朗读")
}
