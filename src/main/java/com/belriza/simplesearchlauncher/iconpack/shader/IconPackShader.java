/*
 * Applies a per-pixel arithmetic program shipped by an icon pack to icon bitmaps. load reads exec
 * tags from the pack's res/xml shader resource or, failing that, its shader.xml asset, turns each
 * through parseInstruction into a ShaderInstruction and keeps those that pass verify.
 * processBitmap copies the bitmap into an icon register, zeroes the output and optional buffer
 * registers, runs every instruction in file order as a whole-image operation on one float channel,
 * and packs the output register into a new ARGB bitmap. The scratch pixel array and registers live
 * in fields reused between calls, so concurrent calls on one instance would share them;
 * releaseRegisters frees them.
 */
package com.belriza.simplesearchlauncher.iconpack.shader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The IconPackShader applies the instructions from an icon pack's
 * shader.xml file to icons, as long as the icon pack provides one.
 */
public class IconPackShader {

    private static final String TAG = IconPackShader.class.getSimpleName();

    /**
     * Null until load succeeds. An empty list, as when the pack has no shader file, makes
     * processBitmap return its input unchanged.
     */
    private List<ShaderInstruction> mShaderInstructions;
    /**
     * Together with mDisabled this lets load finish at most once: success sets mLoaded, any caught
     * failure sets mDisabled, and either flag stops later calls.
     */
    private boolean mLoaded = false;
    private boolean mDisabled = false;

    private final Context mContext;
    private final String mPackageName;
    private final int mVersionCode;

    /**
     * Set during load when any accepted instruction reads or writes the buffer register; only then
     * does processBitmap allocate and clear a buffer.
     */
    private boolean usesBuffer;

    /**
     * Scratch ARGB array that only grows. After a 192x192 icon, a 48x48 one reuses the first 2304
     * of its 36864 entries.
     */
    private int[] pixels;
    /**
     * Float registers for the icon input, output and buffer, created lazily by processBitmap and
     * resized on every call.
     */
    private ShaderRegister iconRegister;
    private ShaderRegister outputRegister;
    private ShaderRegister bufferRegister;

    public IconPackShader(Context context, String packageName, int versionCode) {
        mContext = context;
        mPackageName = packageName;
        mVersionCode = versionCode;

        // Loading is eager, so a missing package or a broken shader file disables the instance
        // already at construction.
        load();
    }

    public void load() {
        // Nothing in the class resets these flags, so a pack updated later is not re-read by this
        // instance.
        if(mDisabled || mLoaded) return;

        PackageManager pm = mContext.getPackageManager();
        InputStream assetInput = null;
        XmlResourceParser resourceParser = null;

        try {
            // Throws NameNotFoundException when the pack is not installed, which disables the
            // shader below.
            Resources res = pm.getResourcesForApplication(mPackageName);
            XmlPullParser parser = null;
            int identifier = res.getIdentifier("shader", "xml", mPackageName);
            // A positive identifier means the pack ships res/xml/shader; it takes precedence over
            // an asset file.
            if(identifier > 0) {
                parser = resourceParser = res.getXml(identifier);
            } else {
                // A missing asset is not an error: the parser stays null, an empty instruction
                // list is stored and the shader counts as loaded rather than disabled.
                try {
                    InputStream input = res.getAssets().open("shader.xml");
                    assetInput = input;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(input, "utf-8");
                } catch (IOException ioe) {
                    Log.d(TAG, "No shader.xml file", ioe);
                }
            }

            // Collected locally and published only after the whole document is parsed, so a parse
            // error midway leaves mShaderInstructions null and disables the shader instead of
            // keeping a partial program.
            List<ShaderInstruction> instructions = new ArrayList<>();
            if(parser != null) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        // Only exec tags with exactly three attributes are considered; a tag with
                        // more or fewer is dropped silently. Example: exec with t="OA" m="W"
                        // v="IA" writes the icon register's alpha channel into the output's alpha.
                        if (parser.getName().compareTo("exec") == 0
                                && parser.getAttributeCount() == 3) {
                            // Attributes are looked up with no namespace: t is the target, m the
                            // mode, v the input.
                            String target = parser.getAttributeValue(null, "t");
                            String mode = parser.getAttributeValue(null, "m");
                            String input = parser.getAttributeValue(null, "v");

                            ShaderInstruction instruction = parseInstruction(target, mode, input);
                            // Instructions that fail parsing or verify are skipped; the rest keep
                            // their file order.
                            if (instruction != null && instruction.verify()) {
                                instructions.add(instruction);
                                if (instruction.inputRegister == ShaderInstruction.REGISTER_BUFFER
                                        || instruction.targetRegister == ShaderInstruction.REGISTER_BUFFER) {
                                    //should the buffer register be used, make sure that we initialize it as well
                                    usesBuffer = true;
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }

            mShaderInstructions = instructions;
            mLoaded = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Cannot load shader", e);
            mDisabled = true;
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Cannot parse shader.xml", e);
            mDisabled = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException during loading of shader.xml", e);
            mDisabled = true;
        } finally {
            // Closes whichever source was opened, on success and failure alike.
            if (resourceParser != null) {
                resourceParser.close();
            }
            if (assetInput != null) {
                try {
                    assetInput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Turns the three attribute strings into a ShaderInstruction, or returns null for any
     * malformed part; letters match case-insensitively. t must be exactly register plus channel, m
     * exactly one letter, v non-empty.
     */
    private static ShaderInstruction parseInstruction(String target, String mode, String input) {
        if(target == null || target.length() != 2) return null;
        if(mode == null || mode.length() != 1) return null;
        if(input == null || input.isEmpty()) return null;

        int targetRegister = -1;
        int targetChannel = -1;
        int inputRegister = -1;
        int inputChannel = -1;
        boolean hasValue = false;
        float value = 0;
        int operationMode;

        char nodeMode = Character.toUpperCase(mode.charAt(0));
        /*
     *       Operation modes can be any of the following:
     *       <ul>
     *           <li>W - Assign: set the value to a specific value.
     *           <li>M - Multiply: multiply the current value with a specific value.
     *           <li>D - Divide: divide the current value by a specific value.
     *           <li>A - Add: add a specific value to the current value.
     *           <li>S - Subtract: subtract a specific value from the current value.
     *       </ul>
     *
     *       The target is the buffer (B) or output (O) register, followed by
     *       the channel A, R, G or B.
     *
     *       The value is either a number like "50", "-34.7" or "1.2", or the
     *       icon (I), buffer (B) or output (O) register, followed by the
     *       channel A, R, G, B, H (brightness) or I.
     * */

        switch (nodeMode){
            case 'W':
                operationMode = ShaderInstruction.MODE_WRITE;
                break;
            case 'M':
                operationMode = ShaderInstruction.MODE_MULTIPLY;
                break;
            case 'D':
                operationMode = ShaderInstruction.MODE_DIVIDE;
                break;
            case 'A':
                operationMode = ShaderInstruction.MODE_ADD;
                break;
            case 'S':
                operationMode = ShaderInstruction.MODE_SUBTRACT;
                break;
            default:
                return null;
        }

        //determine target
        char targetReg = Character.toUpperCase(target.charAt(0));
        char targetChan = Character.toUpperCase(target.charAt(1));
        switch (targetReg){
            case 'B':
                targetRegister = ShaderInstruction.REGISTER_BUFFER;
                break;
            case 'O':
                targetRegister = ShaderInstruction.REGISTER_OUTPUT;
                break;
            default:
                return null;
        }

        switch (targetChan){
            case 'A':
                targetChannel = ShaderInstruction.CHANNEL_ALPHA;
                break;
            case 'R':
                targetChannel = ShaderInstruction.CHANNEL_RED;
                break;
            case 'G':
                targetChannel = ShaderInstruction.CHANNEL_GREEN;
                break;
            case 'B':
                targetChannel = ShaderInstruction.CHANNEL_BLUE;
                break;
            default:
                return null;
        }

        // try to parse the value input as a float, and only if that fails we'll attempt to get it from registers
        try {
            // A numeric v is taken as a constant first, so "50" or "-34.7" never reach register
            // parsing. Example: t="OA", m="M", v="0.5" gives REGISTER_OUTPUT, CHANNEL_ALPHA,
            // MODE_MULTIPLY, hasValue true and value 0.5.
            value = Float.parseFloat(input);
            hasValue = true;
        } catch (NumberFormatException ignored) {
        }

        if(!hasValue) {
            // A register reference must be exactly two characters, such as "BH" for the buffer's
            // brightness; any other non-numeric input is rejected.
            if (input.length() != 2) return null;
            char sourceReg = Character.toUpperCase(input.charAt(0));
            char sourceChan = Character.toUpperCase(input.charAt(1));
            switch (sourceReg) {
                case 'I':
                    inputRegister = ShaderInstruction.REGISTER_INPUT;
                    break;
                case 'B':
                    inputRegister = ShaderInstruction.REGISTER_BUFFER;
                    break;
                case 'O':
                    inputRegister = ShaderInstruction.REGISTER_OUTPUT;
                    break;
                default:
                    return null;
            }

            switch (sourceChan) {
                case 'A':
                    inputChannel = ShaderInstruction.CHANNEL_ALPHA;
                    break;
                case 'R':
                    inputChannel = ShaderInstruction.CHANNEL_RED;
                    break;
                case 'G':
                    inputChannel = ShaderInstruction.CHANNEL_GREEN;
                    break;
                case 'B':
                    inputChannel = ShaderInstruction.CHANNEL_BLUE;
                    break;
                case 'H':
                    inputChannel = ShaderInstruction.CHANNEL_BRIGHTNESS;
                    break;
                case 'I':
                    inputChannel = ShaderInstruction.CHANNEL_INTENSITY;
                    break;
                default:
                    return null;
            }
        }
        // For a constant input, inputRegister and inputChannel stay -1 and verify accepts the
        // instruction through hasValue; for a register input, value stays 0.
        return new ShaderInstruction(targetRegister, targetChannel, operationMode,
                inputRegister, inputChannel, hasValue, value);
    }

    public Bitmap processBitmap(Bitmap bitmap) {
        // Null in, null out. A disabled shader or an empty program returns the same Bitmap object
        // that was passed in.
        if(bitmap == null) return null;
        if(mDisabled || mShaderInstructions == null || mShaderInstructions.isEmpty()) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Pixel count of the whole image; every register operation below covers indices 0 to
        // num-1.
        int num = width * height;

        if(pixels == null || pixels.length < num){ //only allocate pixels as needed
            pixels = new int[num];
        }

        if(iconRegister == null) iconRegister = new ShaderRegister();
        iconRegister.setSize(num);

        if(outputRegister == null) outputRegister = new ShaderRegister();
        outputRegister.setSize(num);

        if(usesBuffer) {
            if(bufferRegister == null) bufferRegister = new ShaderRegister();
            bufferRegister.setSize(num);
        }

        // Reads the source as packed ARGB ints with stride width; the icon register is filled from
        // them before the array is cleared.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        iconRegister.setPixels(pixels, num);
        Arrays.fill(pixels, 0);

        //initialize output (and whenever used buffer register) with transparent pixels
        outputRegister.writeValue(ShaderInstruction.CHANNEL_ALPHA, 0, num);
        // Registers are reused across calls, so zeroing every channel of the output, and of the
        // buffer when present, keeps the previous icon's results out of this one.
        outputRegister.writeValue(ShaderInstruction.CHANNEL_RED, 0, num);
        outputRegister.writeValue(ShaderInstruction.CHANNEL_BLUE, 0, num);
        outputRegister.writeValue(ShaderInstruction.CHANNEL_GREEN, 0, num);
        if(bufferRegister != null) {
            bufferRegister.writeValue(ShaderInstruction.CHANNEL_ALPHA, 0, num);
            bufferRegister.writeValue(ShaderInstruction.CHANNEL_RED, 0, num);
            bufferRegister.writeValue(ShaderInstruction.CHANNEL_BLUE, 0, num);
            bufferRegister.writeValue(ShaderInstruction.CHANNEL_GREEN, 0, num);
        }

        // Instructions run strictly in file order, each over the whole image before the next
        // starts, so a later instruction sees the complete result of the earlier ones.
        for(ShaderInstruction instruction: mShaderInstructions) {

            ShaderRegister input = null;
            ShaderRegister target = null;
            int inputChannel = -1;
            boolean staticValue = instruction.hasValue;
            float value = instruction.value;

            // A buffer target always finds bufferRegister allocated, because load set usesBuffer
            // for every accepted instruction that names the buffer.
            switch(instruction.targetRegister) {
                case ShaderInstruction.REGISTER_BUFFER:
                    target = bufferRegister;
                    break;
                case ShaderInstruction.REGISTER_OUTPUT:
                    target = outputRegister;
                    break;
                default:
                    // Not reached for instructions that passed verify, which limits the target to
                    // buffer or output.
                    throw new IllegalArgumentException("illegal target register: " + instruction.targetRegister);
            }

            int targetChannel = instruction.targetChannel;

            if(!instruction.hasValue) {
                switch(instruction.inputRegister) {
                    case ShaderInstruction.REGISTER_BUFFER:
                        input = bufferRegister;
                        break;
                    case ShaderInstruction.REGISTER_INPUT:
                        input = iconRegister;
                        break;
                    case ShaderInstruction.REGISTER_OUTPUT:
                        input = outputRegister;
                        break;
                    default:
                        throw new IllegalArgumentException("illegal target register: " + instruction.targetRegister);
                }

                switch(instruction.inputChannel) {
                    case ShaderInstruction.CHANNEL_ALPHA:
                    case ShaderInstruction.CHANNEL_RED:
                    case ShaderInstruction.CHANNEL_GREEN:
                    case ShaderInstruction.CHANNEL_BLUE:
                    case ShaderInstruction.CHANNEL_INTENSITY:
                        inputChannel = instruction.inputChannel;
                        break;
                    // Brightness is not a per-pixel channel: the register returns one number,
                    // which is then applied like a literal constant to every pixel.
                    case ShaderInstruction.CHANNEL_BRIGHTNESS:
                        staticValue = true;
                        value = input.getBrightness();
                        break;
                    default:
                        break;
                }
            }

            // Each mode picks the constant or the per-pixel form of the same register operation;
            // for example t="OR" m="A" v="BR" calls target.addChannel on the output's red channel
            // with the buffer's red channel.
            switch(instruction.mode) {
                case ShaderInstruction.MODE_WRITE:
                    if(staticValue) {
                        target.writeValue(targetChannel, value, num);
                    } else {
                        target.writeChannel(targetChannel, input.getChannel(inputChannel), num);
                    }
                    break;
                case ShaderInstruction.MODE_ADD:
                    if(staticValue) {
                        target.addValue(targetChannel, value, num);
                    } else {
                        target.addChannel(targetChannel, input.getChannel(inputChannel), num);
                    }
                    break;
                case ShaderInstruction.MODE_SUBTRACT:
                    if(staticValue) {
                        target.subtractValue(targetChannel, value, num);
                    } else {
                        target.subtractChannel(targetChannel, input.getChannel(inputChannel), num);
                    }
                    break;
                case ShaderInstruction.MODE_MULTIPLY:
                    if(staticValue) {
                        target.multiplyValue(targetChannel, value, num);
                    } else {
                        target.multiplyChannel(targetChannel, input.getChannel(inputChannel), num);
                    }
                    break;
                case ShaderInstruction.MODE_DIVIDE:
                    if(staticValue) {
                        target.divideValue(targetChannel, value, num);
                    } else {
                        target.divideChannel(targetChannel, input.getChannel(inputChannel), num);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid mode: "+instruction.mode);
            }
        }

        // Only the output register reaches the result; the icon and buffer registers are working
        // storage.
        float[] rChan, gChan, bChan, aChan;
        aChan = outputRegister.getChannel(ShaderInstruction.CHANNEL_ALPHA);
        rChan = outputRegister.getChannel(ShaderInstruction.CHANNEL_RED);
        gChan = outputRegister.getChannel(ShaderInstruction.CHANNEL_GREEN);
        bChan = outputRegister.getChannel(ShaderInstruction.CHANNEL_BLUE);
        for(int i =0; i<num; i++) {
            // Each float is rounded, then clamped to 0..255. Example: a=255.4, r=300, g=-5,
            // b=127.6 become 255, 255, 0, 128, and the shifts below pack them as a<<24 | r<<16 |
            // g<<8 | b, giving 0xFFFF0080.
            int a = Math.round(aChan[i]);
            int r = Math.round(rChan[i]);
            int g = Math.round(gChan[i]);
            int b = Math.round(bChan[i]);

            //make sure we don't overflow
            a = Math.max(0, Math.min(a, 255));
            r = Math.max(0, Math.min(r, 255));
            g = Math.max(0, Math.min(g, 255));
            b = Math.max(0, Math.min(b, 255));

            int argb = a << 8 | r;
            argb = argb << 8 | g;
            argb = argb << 8 | b;
            pixels[i] = argb;
        }

        // Keeps the source's config when it reports one and falls back to ARGB_8888 when it
        // returns null.
        Bitmap.Config config = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();

        // createBitmap reads only the first width*height entries with stride width, so a pixels
        // array left longer by an earlier, larger icon does no harm.
        Bitmap result = Bitmap.createBitmap(pixels, width, height, config);
        result.setDensity(0); //0 here means no density is set
        return result;
    }

    /**
     * Drops the scratch storage but keeps the parsed instructions; the next processBitmap call
     * recreates the registers and pixel array lazily.
     */
    public void releaseRegisters(){
        iconRegister = null;
        bufferRegister = null;
        outputRegister = null;
        pixels = null;
    }

}
