/*
 * Builds and configures an AGSL RuntimeShader that dissolves an image into drifting square grains
 * as progress goes from 0 to 1. The static helpers hold no state; every value lives in the
 * RuntimeShader they are given. Callers create the shader, bind the bitmap with setSourceImage,
 * set size and displayScale, then update progress to drive the effect.
 */
package com.eltatec.ui.component.main.screen;

import android.graphics.BitmapShader;
import android.graphics.RuntimeShader;

/**
 * The uniform names passed to each setter must match those declared in SHADER_SOURCE.
 */
public final class DustShaderHelper {
    
    /**
     * Positions are converted to points by dividing by displayScale, and the image is cut into
     * 1.8-point cells. Each cell's grain samples the colour at its cell centre. It is pushed by a
     * rise shared by all cells and by a wind that differs by row, both scaled by progress squared.
     * Only the 3 by 3 cells around the shifted point are tested. At t = 0.5, movement is 0.25,
     * rise is -4.95 points and wind lies between 5.85 and 9 points. Grains stack front to back as
     * dust += grain * (1 - dust.a), and then the fading original goes under them.
     */
    private static final String SHADER_SOURCE = """

        uniform shader sourceImage;
        uniform float2 size;
        uniform float progress;
        uniform float displayScale;
        float snapRandom(float2 cell) {
            float3 p = fract(float3(cell.xyx) * float3(0.1031, 0.1030, 0.0973));
            p += dot(p, p.yzx + 33.33);
            return fract((p.x + p.y) * p.z);
        }

        half4 main(float2 pixelPosition) {
            float2 position = pixelPosition / displayScale;
            if (progress <= 0.0) { return sourceImage.eval(position * displayScale); }
            if (progress >= 1.0) { return half4(0.0); }

            const float pitch = 1.8;
            const float travel = 36.0;
            float t = clamp(progress, 0.0, 1.0);
            float movement = t * t;
            float rise = -travel * 0.55 * movement;
            float seed = size.x * 0.013;
            float aa = 0.5 / max(displayScale, 1.0);
            float grainMix = smoothstep(0.015, 0.20, t);

            // Break up the original surface locally, rather than replacing it with
            // large dots. All random values are stable throughout the animation.
            float breakup = snapRandom(floor(position / pitch) + seed);
            float intact = 1.0 - smoothstep(0.025 + breakup * 0.10,
                                            0.14 + breakup * 0.16, t);
            half4 original = sourceImage.eval(position * displayScale) * half(intact);
            half4 dust = half4(0.0);

            int baseRow = int(floor((position.y - rise) / pitch));
            for (int rowOffset = -1; rowOffset <= 1; ++rowOffset) {
                float row = float(baseRow + rowOffset);
                float wind = travel * (0.65 + 0.35 * snapRandom(float2(row, seed))) * movement;
                int baseColumn = int(floor((position.x - wind) / pitch));

                for (int columnOffset = -1; columnOffset <= 1; ++columnOffset) {
                    float2 cell = float2(float(baseColumn + columnOffset), row);
                    float random = snapRandom(cell + seed);
                    float variation = snapRandom(cell + float2(19.7, 83.1) + seed);
                    float2 source = (cell + 0.5) * pitch;
                    // Scatter within neighbouring cells early enough to lose the
                    // sampling lattice; the dust should not read as a halftone grid.
                    float2 jitter = (float2(random, variation) - 0.5) * pitch * 1.4
                                  * smoothstep(0.0, 0.22, t);
                    float2 center = source + float2(wind, rise) + jitter;

                    // About 0.7\u20131.7 points across at birth, shrinking as they disperse.
                    // Angular grains have no halo, blur, or added brightness.
                    float radius = mix(0.35, 0.85, random) * mix(1.0, 0.35, t);
                    float angle = variation * 6.2831853;
                    float2 delta = position - center;
                    float2 rotated = float2(delta.x * cos(angle) - delta.y * sin(angle),
                                            delta.x * sin(angle) + delta.y * cos(angle));
                    float edge = max(abs(rotated.x), abs(rotated.y) / mix(0.6, 1.0, variation));
                    float coverage = 1.0 - smoothstep(max(radius - aa, 0.0), radius + aa, edge);
                    float life = 1.0 - smoothstep(0.28 + variation * 0.25,
                                                 0.72 + random * 0.25, t);
                    float opacity = coverage * life * grainMix;
                    if (opacity < 0.001) { continue; }

                    half4 grain = sourceImage.eval(source * displayScale) * half(opacity);
                    dust += grain * (1.0h - dust.a);
                }
            }

            return dust + original * (1.0h - dust.a);
        }
        """;
    
    /**
     * Each call compiles the source into a new shader with its own uniforms; RuntimeShader exists
     * only from Android API 33.
     */
    public static RuntimeShader createDustShader() {
        return new RuntimeShader(SHADER_SOURCE);
    }
    
    /**
     * The shader samples this input at pixel coordinates, scaling its point positions back up by
     * displayScale.
     */
    public static void setSourceImage(RuntimeShader shader, BitmapShader bitmap) {
        shader.setInputShader("sourceImage", bitmap);
    }
    
    /**
     * Only the width is read inside the shader, as seed = width * 0.013, so two images of equal
     * width scatter their grains identically.
     */
    public static void setSize(RuntimeShader shader, float width, float height) {
        shader.setFloatUniform("size", width, height);
    }
    
    /**
     * Values at or below 0 show the source untouched, and values at or above 1 draw nothing. In
     * between, the original is gone by t = 0.30 at the latest (0.14 + 0.16), grains fade in
     * between t = 0.015 and 0.20, and every grain is gone by t = 0.97 (0.72 + 0.25).
     */
    public static void setProgress(RuntimeShader shader, float progress) {
        shader.setFloatUniform("progress", progress);
    }
    
    /**
     * Sets progress back to 0.0, so the shader shows the untouched source image.
     */
    public static void resetProgress(RuntimeShader shader) {
        shader.setFloatUniform("progress", 0f);
    }
    
    /**
     * Converts pixels to points for all grain geometry. Edge softening is 0.5 / max(scale, 1)
     * points, so scale 2 gives 0.25 and any scale below 1 keeps 0.5.
     */
    public static void setDisplayScale(RuntimeShader shader, float scale) {
        shader.setFloatUniform("displayScale", scale);
    }
}
