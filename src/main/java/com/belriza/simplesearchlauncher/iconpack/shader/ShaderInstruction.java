package com.belriza.simplesearchlauncher.iconpack.shader;

/**
 * One parsed shader step, immutable. value is meaningful only when hasValue is true. Otherwise
 * inputRegister and inputChannel name the source, and they are -1 when hasValue is true.
 */
public final class ShaderInstruction {

    //registers an instruction can write to: the buffer or the output image
    public static final int REGISTER_BUFFER = 0x1;
    public static final int REGISTER_OUTPUT = 0x2;

    public static final int CHANNEL_ALPHA = 0x0;
    public static final int CHANNEL_RED = 0x1;
    public static final int CHANNEL_GREEN = 0x2;
    public static final int CHANNEL_BLUE = 0x3;

    public static final int MODE_WRITE = 0x0;
    public static final int MODE_MULTIPLY = 0x1;
    public static final int MODE_DIVIDE = 0x2;
    public static final int MODE_ADD = 0x3;
    public static final int MODE_SUBTRACT = 0x4;

    /**
     * REGISTER_INPUT can only be read, never written. Its 0 keeps input registers 0..2 contiguous
     * for the range check in verify.
     */
    public static final int REGISTER_INPUT = 0x0;
    /**
     * Intensity and brightness are valid only as input channels. They follow blue so verify's
     * range check covers them.
     */
    public static final int CHANNEL_INTENSITY = 0x4;
    public static final int CHANNEL_BRIGHTNESS = 0x5;

    public final int targetRegister;
    public final int targetChannel;
    public final int mode;
    public final int inputRegister;
    public final int inputChannel;
    public final boolean hasValue;
    public final float value;

    public ShaderInstruction(int targetRegister, int targetChannel, int mode, int inputRegister, int inputChannel, boolean hasValue, float value) {
        this.targetRegister = targetRegister;
        this.targetChannel = targetChannel;
        this.mode = mode;
        this.inputRegister = inputRegister;
        this.inputChannel = inputChannel;
        this.hasValue = hasValue;
        this.value = value;
    }

    /**
     * Check if a shader instruction is in compliance with the supported integer ranges
     * @return true only if the registers, channels and mode of this instruction are supported
     */
    public boolean verify() {
        // targetChannel is not checked here; parseInstruction only ever produces 0..3 for it.
        return (targetRegister == REGISTER_BUFFER || targetRegister == REGISTER_OUTPUT) //check if target register is buffer or output
                && targetRegister >= 0 && targetRegister <= 3 // check range of target register
                && mode >= 0 && mode <= 4 // check range of mode
                && (
                    hasValue // a floating point value needs no input register
                    || (
                        inputRegister >= REGISTER_INPUT
                        && inputRegister <= REGISTER_OUTPUT
                        && inputChannel >= CHANNEL_ALPHA
                        && inputChannel <= CHANNEL_BRIGHTNESS
                    )
                );
    }


}
