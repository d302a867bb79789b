/*
 * Maps a byte buffer to no asset: invoke returns null always.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

private class CharacterAssetDecodeLambda : (ByteArray) -> CharacterAsset? {
    override fun invoke(buffer: ByteArray): CharacterAsset? = null
}
