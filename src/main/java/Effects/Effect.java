package Effects;

import javax.microedition.lcdui.Image;

/** 
 * Base class for all image processing effects. 
 */
public abstract class Effect {
    /** 
     * This gets initialized by the child classes. 
     */
    Amount am = getAmount();

    /** 
     * These can be accessed by the child classes to read and 
     * write the image pixels. 
     */
    int[] pix;
    int w, h;

    /** 
     * Child classes must update these, one may be printed next 
     * to the progress bar. 
     */
    int progress, progressMax;

    /** 
     * Used to navigate the adjustable values. 
     */
    private int index;
    private int maxIndex;


    /**
     * This method should be overridden by every new effect.
     *
     * @return The right Amount object.
     */
    abstract Amount getAmount();


    /**
     * This method should be overridden by every new effect.
     *
     * @return A string that will be shown to the user (not null).
     */ 
    abstract String getLabel();


    /**
     * This method should be overridden by every new effect.
     */ 
    abstract void applyEffect();
    
    
    /** 
     * Set up the navigation of the adjustable values. 
     */
    public Effect() {
        // With no Amount, maxIndex stays 0 and every navigation and adjust call becomes a no-op.
        if (am != null) {
            // Assumes cur, min and max have the same length; index only ever ranges over cur.
            maxIndex = am.cur.length - 1;
        }
        index = 0;
    }
    

    /**
     * Load the given image so other methods can work on it.
     *
     * @param img The image to load.
     */
    final public void loadImage(Image img) {
        w = img.getWidth();
        h = img.getHeight();

        // One int per pixel in row-major order: pixel (x, y) sits at y * w + x.
        pix = new int[w * h];
        int[] row = new int[w];
        for (int y = 0; y < h; ++y) {
            // Reads one row at a time so only a w-sized scratch buffer is needed besides pix.
            img.getRGB(row, 0, w, 0, y, w, 1);
            System.arraycopy(row, 0, pix, y * w, row.length);
        }
        System.gc();
    }
    
    
    /**
     * This builds an Image object out of the current RGB data.
     *
     * @return The image that was built (never null).
     */
    final public Image toImage() {
        try {
            // Alpha is honoured, so effects must keep the top byte of each pixel meaningful.
            return Image.createRGBImage(pix, w, h, true);
        } 
        catch(Exception e) {
            // Keeps the never-null promise when the image cannot be built, e.g. for a zero size or
            // when memory runs out.
            return Image.createImage(1, 1);
        }
    }
    
    
    /**
     * Modify the current adjustable value by the given addValue - if there
     * is one at all. The addValue can be negative; the value wraps around
     * when it leaves its range.
     *
     * @param addValue The number to add to the current value.
     */        
    final public void adjustValue(int addValue) {
        if (am != null) {
            // Wrapping jumps to the opposite end rather than clamping: with range 0..360 and step
            // 45, 360 + 45 gives 0, not 405.
            am.cur[index] += addValue;

            if (am.cur[index] > am.max[index]) {
                // Wrap  
                am.cur[index] = am.min[index];
            } 
            else if (am.cur[index] < am.min[index]) {
                // Wrap
                am.cur[index] = am.max[index];
            }
        }
    }
    
    
    /**
     * Select the next adjustable value - if there is one at all. 
     */
    final public void nextIndex() {
        if (am == null) {            
            return;
        }

        index += 1;
        
        if (index > maxIndex) {
            index = 0;
        }
    }
    
    
    /**
     * Select the previous adjustable value - if there is one at all.
     */
    final public void previousIndex() {
        if (am == null) {            
            return;
        }
        
        index -= 1;
        
        if (index < 0) {
            index = maxIndex;
        }        
    }

    
    /**
     * Build a string that describes all values, marking the current selected one.
     *
     * @return The string to show (never null, maybe "").
     */
    final public String describeValues() {
        if (am == null) {
            return "";
        }
        
        StringBuffer b = new StringBuffer();

        // e.g. "<200> 45 90 "
        for (int i = 0; i < am.cur.length; ++i) {            
            if (index == i) {
                b.append('<');
            }
            b.append(am.cur[i]);
            if (index == i) {            
                b.append('>');
            }            
            b.append(' ');
        }
        
        return b.toString();    
    }
    
    
    /**
     * Get the minimum and maximum value of the current adjustable value.
     *
     * @return An array {min, current, max}, or null if there are no values.
     */
    final public int[] getRange() {
        if (am == null) {
            return null;
        } 
        
        return new int[] { 
            am.min[index], am.cur[index], am.max[index] 
        };
    }


    /** 
     * Just a get-method. 
     */
    final public String getLabelText() {
        return getLabel(); 
    }
    
    
    /**
     * Commit changes in the image data (if any). This must be called AFTER
     * a call to loadImage().
     */    
    final public void apply() {
        applyEffect();
    }


    /** 
     * If the progressbar is even visible, return a text describing the 
     * current progress (e.g. "13 %").
     *
     * @return The text (never null, can be empty).
     */
    final public String getProgressText() {
        // Returns "" when there is no maximum yet or on the last step; e.g. progress 49 of 200
        // gives "24 %".
        if (progressMax <= (progress + 1)) {
            return "";
        }
        return (progress * 100 / progressMax) + " %";
    }    
}
