/*
 * Plays an animated intro on a full-screen canvas or, when given a non-negative option index,
 * shows a prompt and captures one key code for that option. In intro mode the constructor loads
 * eight sprite frames plus a base image and a mask image into pixel arrays. run loops, rebuilding
 * frameBuffer from the fade level and stepping a walking sprite, and paint draws both. A key or
 * pointer press clears running, so run exits and restores returnScreen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

class IntroCanvas extends Canvas implements Runnable {

    Image[] spriteImages;
  /**
   * Set in intro mode so that the first paint fills the screen white and draws the hint text once;
   * paint then clears it.
   */
  boolean hintPending;
    int[] basePixels;
    int[] maskPixels;
    /**
     * Rebuilt by run on each pass from basePixels and maskPixels, and drawn by paint; all three
     * arrays hold imageWidth*imageHeight entries.
     */
    int[] frameBuffer;

    /**
     * Sprite position and frame index that run sets for the next paint; a frame of -1 means there
     * is no sprite to draw.
     */
    int spriteX,spriteY,spriteFrame=-1;
    /**
     * Where the sprite was last drawn, so paint can fill that rectangle white before drawing the
     * sprite at its new place.
     */
    int lastX,lastY,lastFrame=-1;
    MIDlet midlet;
    boolean running;
    
    /**
     * Threshold compared with each mask pixel's level; it first rises to 200, then swings between
     * 200 and below 0 in steps of 3.
     */
    int fadeLevel;
    int imageWidth;
    int imageHeight;
    
    public IntroCanvas(MIDlet midlet,Displayable returnScreen,int optionIndex) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        running = true;
        fadeLevel=0;
        
        this.optionIndex=optionIndex;
        setFullScreenMode(true);
        // -1 selects intro mode, and images are loaded only then, so in key-capture mode the pixel
        // and sprite arrays stay null.
        if(this.optionIndex==-1) {
            hintPending=true;
            
            try{
            spriteImages=new Image[8];
            for(int i=0;i<8;i++)
                spriteImages[i]=Image.createImage("/a"+i+".png");
            Image baseImage=Image.createImage("/2.png");
            imageWidth = baseImage.getWidth();
            imageHeight = baseImage.getHeight();
            basePixels = new int[imageWidth*imageHeight];
            maskPixels = new int[imageWidth*imageHeight];
            frameBuffer = new int[imageWidth*imageHeight];
            
            baseImage.getRGB(basePixels,0,imageWidth,0,0,imageWidth,imageHeight);
            Image maskImage=Image.createImage("/3.png");
            // The mask is read with the base image's width and height, so it must be at least as
            // large as the base image.
            maskImage.getRGB(maskPixels,0,imageWidth,0,0,imageWidth,imageHeight);
            maskImage=baseImage=null;
            }
        catch(IOException exc) {}
        }
        
        // The canvas makes itself current as soon as it is built, in both modes.
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    public void run() {
        int i,fadePhase=0,animFrameCnt=0;
        int[] basePixels=this.basePixels;
        int[] maskPixels=this.maskPixels;
        int[] frameBuffer=this.frameBuffer;
        //Walk cycle: x step, y offset, sprite frame
        int[][] frames=new int[][] {
        {6,22,0},{1,20,1},{3,22,0},{4,20,2},
        {3,22,0},{1,19,1},{5,22,0},{5,19,2},};
        int walkX=-5,walkCnt=0,turnedAround=0;
        int centerX=getWidth()/2;
        while(running){
            // Phase 0 raises the level by 1 per pass until it reaches 200. After that, odd phases
            // lower it by 3 until it drops below 0 and even phases raise it by 3 until 200, so the
            // sweep runs back and forth while running holds.
            if(fadePhase==0) {
                fadeLevel++;
                if(fadeLevel>=200)
                    fadePhase++;
            } else
            if(fadePhase%2==0) {
                fadeLevel+=3;
                if(fadeLevel>=200)
                    fadePhase++;
            } else {
                fadeLevel-=3;
                if(fadeLevel<0)
                    fadePhase++;
            }

            for(i=0;i<basePixels.length;i++) {
                frameBuffer[i]=basePixels[i];
                int pFadeLevel;
                // Mask pixels that are pure white leave the base pixel unchanged.
                if((maskPixels[i]&0xFFFFFF)!=0xFFFFFF) {
                    //Per-pixel fade level is encoded in the blue and green channels of the mask
                    pFadeLevel=(maskPixels[i]&0xFF)/17+(((maskPixels[i]>>8)&0xFF)/17)*16;
                    // For example, blue 255 and green 34 give 15 + 2*16 = 47. In phase 0, pixels
                    // whose level is above fadeLevel stay white, so the image appears in order of
                    // rising level.
                    if(fadePhase==0) {
                        if(pFadeLevel>fadeLevel) {
                            frameBuffer[i]=0xFFFFFF;
                        }
                    } else {
                        // In later phases a band moves over the image: the pixel at exactly
                        // fadeLevel is white, and those within 3 levels on either side are blended
                        // toward white.
                        if(pFadeLevel==fadeLevel) {
                            frameBuffer[i]=0xFFFFFF;
                            continue;
                        }
                        if(pFadeLevel>=fadeLevel-3&&pFadeLevel<fadeLevel) {
                            int distance=fadeLevel-pFadeLevel;
                            int b1=basePixels[i]&0xFF;
                            int g1=(basePixels[i]>>8)&0xFF;
                            int r1=(basePixels[i]>>16)&0xFF;
                            // Each channel mixes the base value with 255 in the ratio
                            // distance:(4-distance). For example, a channel of 0 becomes 255*3/4 =
                            // 191 at distance 1 and 63 at distance 3.
                            frameBuffer[i] = (b1*distance+255*(4-distance))/4+
                                (((g1*distance+255*(4-distance))/4)<<8)+
                                (((r1*distance+255*(4-distance))/4)<<16);
                            continue;
                        }
                        if(pFadeLevel>fadeLevel&&pFadeLevel<=fadeLevel+3) {
                            int distance=pFadeLevel-fadeLevel;
                            int b1=basePixels[i]&0xFF;
                            int g1=(basePixels[i]>>8)&0xFF;
                            int r1=(basePixels[i]>>16)&0xFF;
                            frameBuffer[i] = (b1*distance+255*(4-distance))/4+
                                (((g1*distance+255*(4-distance))/4)<<8)+
                                (((r1*distance+255*(4-distance))/4)<<16);
                            continue;
                        }
                    }
                }
            }

            walkCnt++;
            // The sprite moves only on every tenth pass, and only after the first 100 passes.
            if(walkCnt%10==0&&walkCnt>100) {
            // The sprite walks right by the table's x steps, cycling through its eight entries,
            // until it is 60 pixels left of the screen centre.
            if(walkX<centerX-60) {
                walkX+=frames[animFrameCnt][0];
                spriteX=walkX;
                spriteY=frames[animFrameCnt][1]-40;
                spriteFrame=frames[animFrameCnt++][2];
                animFrameCnt%=frames.length;
            } else if(turnedAround==0) {
                walkX+=5;
                turnedAround=1;
                spriteX=walkX;
                spriteY=-40+24;
                spriteFrame=3;
            } else
            if(spriteFrame<7) {
                spriteX=walkX;
                spriteY=-40;
                spriteFrame++;
            }
            }

            repaint();
            // serviceRepaints waits for the pending paint to finish before the next pass rebuilds
            // frameBuffer.
            serviceRepaints();
            try{Thread.sleep(5);}catch(InterruptedException exc){}
        }
        // Leaving the loop hands the display back to returnScreen.
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }
    
    protected void keyPressed (int code) {
        if(optionIndex==-1)
            running = false;
        else {
            // In key-capture mode the pressed code is stored for this option and shown in its list
            // entry, then optionList is displayed, so optionList must be set beforehand.
            NesEmulator.keyCodes[optionIndex]=code;
            optionList.set(optionIndex,NesEmulator.keyLabels[optionIndex]+"  code("+code+")",null);
            Display.getDisplay(midlet).setCurrent(optionList);
        }
    }
    
    protected void pointerPressed(int x,int y) {
        if(optionIndex==-1)
            running = false;
    }

    protected void paint (Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if(optionIndex==-1) {
            if(hintPending) {
            String s="press any key";
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,width,height);
            g.setColor(0);
            Font font = g.getFont();
            // The text is placed so that its box ends at the bottom-right corner of the screen.
            g.drawString(s,width-font.stringWidth(s),height-font.getHeight(),Graphics.LEFT|Graphics.TOP);
            hintPending=false;
            }
            try{
            // The image is centred horizontally and drawn 10 pixels below the vertical centre.
            g.drawRGB(frameBuffer,0,imageWidth,(width-imageWidth)/2,((height-imageHeight)/2)+10,
                imageWidth,imageHeight,false);
            if(lastFrame!=-1) {
            	g.setColor(0xFFFFFF);
            	// Sprite y is offset by height/2-27 both here and when drawing, so the erased box
            	// matches the previous draw.
            	g.fillRect(lastX,lastY+height/2-27,spriteImages[lastFrame].getWidth(),spriteImages[lastFrame].getHeight());
            	lastFrame=-1;
            }
            if(spriteFrame!=-1) {
	            g.drawImage(spriteImages[spriteFrame],spriteX,spriteY+height/2-27,Graphics.LEFT|Graphics.TOP);
	            lastX=spriteX;
	            lastY=spriteY;
	            lastFrame=spriteFrame;
            }
            }
            catch(Exception exc) {}
        }
        else {
        	// Key-capture mode shows topText and bottomText in white on black.
        	g.setColor(0);
        	g.fillRect(0,0,getWidth(),getHeight());
        	g.setColor(0xFFFFFF);
        	g.drawString(topText,0,0,Graphics.LEFT|Graphics.TOP);
        	g.drawString(bottomText,0,30,Graphics.LEFT|Graphics.TOP);
        }
    }
    
    public String topText;
    public String bottomText;
    
    public int optionIndex;
    public List optionList;
    Displayable returnScreen;
}
