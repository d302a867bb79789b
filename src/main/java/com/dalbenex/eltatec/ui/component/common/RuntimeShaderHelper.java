/*
 * Static wrappers around android.graphics.RuntimeShader that build a shader from source, wrap it
 * as a RenderEffect and set its named float uniforms. RuntimeShader and createRuntimeShaderEffect
 * exist only from API 33, so callers need that level.
 */
package com.dalbenex.eltatec.ui.component.common;

import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;

public final class RuntimeShaderHelper {

    public static RenderEffect createRenderEffect(RuntimeShader shader) {
        // Binds the drawn content to the shader's uniform shader named content, so the shader
        // source must declare a uniform of that name.
        return RenderEffect.createRuntimeShaderEffect(shader, "content");
    }

    public static RuntimeShader createRuntimeShader(String shaderString) {
        return new RuntimeShader(shaderString);
    }

    public static void reset() {
    }

    public static void setCrop(RuntimeShader shader, float[] crop) {
        // setFloatUniform throws if the shader has no uniform of that name or if its float count
        // does not match the array length.
        shader.setFloatUniform("crop", crop);
    }

    public static void setFadeStart(RuntimeShader shader, float arg0) {
        shader.setFloatUniform("fadeStart", arg0);
    }

    public static void setHeight(RuntimeShader shader, float arg0) {
        shader.setFloatUniform("height", arg0);
    }

    public static void setRadius(RuntimeShader shader, float arg0) {
        shader.setFloatUniform("radius", arg0);
    }

    public static void setReverse(RuntimeShader shader, float arg0) {
        shader.setFloatUniform("reverse", arg0);
    }

    public static void setTop(RuntimeShader shader, float arg0) {
        shader.setFloatUniform("top", arg0);
    }
}
