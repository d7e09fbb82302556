package com.belriza.simplesearchlauncher.iconpack.shader;

/**
 * One image register of the icon pack shader: a float array per channel (alpha, red, green,
 * blue, each 0..255 for a plain pixel), worked on over its first num entries. Intensity is read
 * per pixel as the mean of red, green and blue; brightness is one value for the whole register,
 * the alpha-weighted mean intensity.
 */
public class ShaderRegister {

    private final float[][] mChannels = new float[4][];
    private float[] mIntensity;
    private int mSize;

    public void setSize(int size) {
        mSize = size;
        for (int i = 0; i < mChannels.length; i++) {
            if (mChannels[i] == null || mChannels[i].length < size) {
                mChannels[i] = new float[size];
            }
        }
    }

    /**
     * Splits ARGB pixels into the four channels.
     */
    public void setPixels(int[] pixels, int num) {
        for (int i = 0; i < num; i++) {
            int pixel = pixels[i];
            mChannels[ShaderInstruction.CHANNEL_ALPHA][i] = (pixel >>> 24) & 0xff;
            mChannels[ShaderInstruction.CHANNEL_RED][i] = (pixel >> 16) & 0xff;
            mChannels[ShaderInstruction.CHANNEL_GREEN][i] = (pixel >> 8) & 0xff;
            mChannels[ShaderInstruction.CHANNEL_BLUE][i] = pixel & 0xff;
        }
    }

    public float[] getChannel(int channel) {
        if (channel == ShaderInstruction.CHANNEL_INTENSITY) {
            if (mIntensity == null || mIntensity.length < mSize) {
                mIntensity = new float[mSize];
            }
            float[] r = mChannels[ShaderInstruction.CHANNEL_RED];
            float[] g = mChannels[ShaderInstruction.CHANNEL_GREEN];
            float[] b = mChannels[ShaderInstruction.CHANNEL_BLUE];
            for (int i = 0; i < mSize; i++) {
                mIntensity[i] = (r[i] + g[i] + b[i]) / 3f;
            }
            return mIntensity;
        }
        return mChannels[channel];
    }

    public float getBrightness() {
        float[] intensity = getChannel(ShaderInstruction.CHANNEL_INTENSITY);
        float[] alpha = mChannels[ShaderInstruction.CHANNEL_ALPHA];
        float sum = 0;
        float weight = 0;
        for (int i = 0; i < mSize; i++) {
            sum += intensity[i] * alpha[i];
            weight += alpha[i];
        }
        return weight == 0 ? 0 : sum / weight;
    }

    public void writeValue(int channel, float value, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] = value;
    }

    public void addValue(int channel, float value, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] += value;
    }

    public void subtractValue(int channel, float value, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] -= value;
    }

    public void multiplyValue(int channel, float value, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] *= value;
    }

    /**
     * Dividing by zero gives zero.
     */
    public void divideValue(int channel, float value, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] = value == 0 ? 0 : target[i] / value;
    }

    public void writeChannel(int channel, float[] values, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] = values[i];
    }

    public void addChannel(int channel, float[] values, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] += values[i];
    }

    public void subtractChannel(int channel, float[] values, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] -= values[i];
    }

    public void multiplyChannel(int channel, float[] values, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] *= values[i];
    }

    public void divideChannel(int channel, float[] values, int num) {
        float[] target = mChannels[channel];
        for (int i = 0; i < num; i++) target[i] = values[i] == 0 ? 0 : target[i] / values[i];
    }
}
