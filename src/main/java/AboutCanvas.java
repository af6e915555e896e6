/*
 * Draws a fixed information screen: a white background with a centred column of text, where the
 * title uses a large bold monospace font and each bold heading is followed by plain lines. No
 * state is kept, so every paint redraws everything from constants.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * About screen showing program information.
 */
public final class AboutCanvas extends Canvas {

    public AboutCanvas() {
    	// Uses normal rather than full-screen mode, so getWidth and getHeight in paint report the
    	// area the canvas gets in that mode.
    	this.setFullScreenMode(false);
    }
    
    protected final void paint(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        
        g.setColor(0x22B400);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Each string is centred on w/2 and anchored at its baseline, so each y value is a
        // baseline distance in pixels from the top. These offsets are fixed whatever the screen
        // height, so the last line at 150 is cut off on a shorter screen.
        g.drawString("TetrisME", w/2, 20, Graphics.BASELINE|Graphics.HCENTER);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Author", w/2, 50, Graphics.BASELINE|Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("Alex Sample", w/2, 65, Graphics.BASELINE|Graphics.HCENTER);        

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Website / Download", w/2, 85, Graphics.BASELINE|Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("www.alex-sample.example", w/2, 100, Graphics.BASELINE|Graphics.HCENTER);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("License", w/2, 120, Graphics.BASELINE|Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("GPL v2 or later", w/2, 135, Graphics.BASELINE|Graphics.HCENTER);
        g.drawString("Feel free to distribute it !", w/2, 150, Graphics.BASELINE|Graphics.HCENTER);        
    }
}
