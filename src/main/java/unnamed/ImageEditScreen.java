package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import Effects.BitwiseOr;
import Effects.BlurEffect;
import Effects.BoxBlur;
import Effects.Bulge;
import Effects.ColorStyle;
import Effects.ConvolveKernel;
import Effects.EdgeDetect;
import Effects.Effect;
import Effects.Emboss;
import Effects.Fractal;
import Effects.GammaCorrect;
import Effects.HsvAdjust;
import Effects.ImageTransform;
import Effects.InvertChannels;
import Effects.JitterEffect;
import Effects.JuliaSet;
import Effects.LevelsEffect;
import Effects.Pixelate;
import Effects.PlasmaEffect;
import Effects.RotateEffect;
import Effects.Saturate;
import Effects.SaturationEffect;
import Effects.SkewEffect;
import Effects.SlantEffect;
import Effects.Swirl;
import Effects.SwirlEffect;
import Effects.Threshold;
import Effects.XorEffect;
import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/**
 * Menu 4 "Effects": the effect table as a list. Choosing an entry opens a screen that steps the
 * effect's parameters; OK runs it on the document and puts the result into the editor.
 */
public final class ImageEditScreen extends List implements CommandListener {
    /** Highest entry number of the effect table. */
    private static final int ENTRIES = 34;

    private final Displayable back;
    private final Image img;
    private final Command backCommand = new Command(Strings.texts[4], Command.BACK, 1);

    public ImageEditScreen(Displayable back, Image img) {
        super(Strings.texts[65], List.IMPLICIT);
        this.back = back;
        this.img = img;
        // Row i shows entry i + 1.
        for (int n = 1; n <= ENTRIES; n++) {
            // A throwaway effect is made just to read its label.
            append(create(n).getLabelText(), null);
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Without an image, every choice returns.
        if (c == backCommand || img == null) {
            PPM.display.setCurrent(back);
        } else {
            // A new effect per choice, so parameter changes do not carry over between openings.
            PPM.display.setCurrent(new EffectCanvas(this, img, create(getSelectedIndex() + 1)));
        }
    }

    /**
     * The effect table: a new effect for entry n (1..34), or null for other numbers.
     * SettingsCanvas.presetValues names entries by these numbers (the effect-brush presets).
     */
    public static Effect create(int n) {
        // SettingsCanvas.presetValues refers to entries by these numbers, so renumbering a case
        // changes which effect those presets name.
        switch (n) {
            case 1: return new ColorStyle(); // grey
            // Parameters 1, 2 and 3 are each moved by 1.
            case 2: return preset(preset(preset(new InvertChannels(), 1, 1), 2, 1), 3, 1); // negative
            case 3: return new BitwiseOr();
            case 4: return new XorEffect();
            case 5: return preset(new ColorStyle(), 0, 2); // sepia
            case 6: return new BlurEffect();
            case 7: return preset(new ColorStyle(), 0, 3); // diffuse
            case 8: return new Threshold();
            case 9: return new GammaCorrect();
            case 10: return new Bulge();
            case 11: return new Swirl();
            case 12: return new SaturationEffect();
            case 13: return new SwirlEffect();
            case 14: return new SkewEffect();
            case 15: return new Saturate();
            case 16: return new SlantEffect();
            case 17: return new RotateEffect();
            case 18: return preset(new ColorStyle(), 0, 4); // lighten
            case 19: return new LevelsEffect(); // solarize
            case 20: return new EdgeDetect();
            case 21: return new JitterEffect();
            case 22: return new ImageTransform();
            case 23: return new Fractal();
            case 24: return new Emboss();
            case 25: return preset(new Emboss(), 3, 1); // coloured
            case 26: return new Pixelate();
            case 27: return new JuliaSet();
            case 28: return new BoxBlur();
            case 29: return new ConvolveKernel(); // kernel 0, blur
            case 30: return preset(new ConvolveKernel(), 0, 1); // sharpen
            case 31: return preset(new ConvolveKernel(), 0, 3); // relief
            case 32: return preset(new ConvolveKernel(), 0, 4); // edges
            case 33: return new PlasmaEffect();
            case 34: return new HsvAdjust();
            default: return null;
        }
    }

    /** Moves parameter i of e by d from its default; the selection stays on the first one. */
    private static Effect preset(Effect e, int i, int d) {
        for (int k = 0; k < i; k++) {
            e.nextIndex();
        }
        e.adjustValue(d);
        for (int k = 0; k < i; k++) {
            e.previousIndex();
        }
        return e;
    }

    /**
     * Steps one effect's parameters: left/right pick one, up/down change it by 1, 7/9 by 10. OK or
     * FIRE runs the effect on a thread (its progress shown), puts the result into the editor and
     * shows it; the right soft key returns to the list.
     */
    static final class EffectCanvas extends Canvas implements Runnable {
        private final Displayable back;
        private final Image img;
        private final Effect effect;
        /**
         * Set when a run starts and never cleared, because a finished run leaves this screen.
         */
        private boolean running;

        EffectCanvas(Displayable back, Image img, Effect effect) {
            setFullScreenMode(true);
            this.back = back;
            this.img = img;
            this.effect = effect;
        }

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.setColor(Globals.backgroundColor);
            g.fillRect(0, 0, w, h);
            UiRenderer.drawTitleBar(g, effect.getLabelText());
            UiRenderer.drawStatusBar(g, running ? "" : Strings.texts[5], running ? "" : Strings.texts[4]);
            g.setColor(Globals.textColor);
            g.setFont(Globals.font);
            g.drawString(running ? Strings.texts[149] + " " + effect.getProgressText()
                    : effect.describeValues(), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        }

        protected void keyPressed(int key) {
            // Keys are ignored during a run, so parameters cannot change mid-run and no second run
            // starts.
            if (running) {
                return;
            }
            int action = getGameAction(key);
            if (key == KeyCodes.rightSoftKey) {
                PPM.display.setCurrent(back);
                return;
            } else if (key == KeyCodes.leftSoftKey || action == FIRE) {
                running = true;
                new Thread(this).start();
            } else if (key == KEY_NUM7 || key == KEY_NUM9) {
                effect.adjustValue(key == KEY_NUM9 ? 10 : -10);
            } else if (action == UP || action == DOWN) {
                effect.adjustValue(action == UP ? 1 : -1);
            } else if (action == LEFT) {
                effect.previousIndex();
            } else if (action == RIGHT) {
                effect.nextIndex();
            }
            repaint();
        }

        protected void keyRepeated(int key) {
            keyPressed(key);
        }

        /** Runs the effect on the document, repainting the progress meanwhile. */
        public void run() {
            // Repaints every 250 ms so the progress text updates. The finally block cancels it
            // even when the effect throws.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    repaint();
                }
            }, 0, 250);
            try {
                effect.loadImage(img);
                effect.apply();
                // The result replaces the document image.
                AppState.setImage(effect.toImage());
            } finally {
                timer.cancel();
            }
            // Reached only when the effect ran without throwing.
            PPM.display.setCurrent(PPM.instance.mainScreen);
        }
    }
}
