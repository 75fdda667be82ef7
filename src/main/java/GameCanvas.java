/*
 * Runs an animated intro in a 176x208 area: a title screen, then a staged sequence of sprite
 * animations, then a closing screen that hands over to MenuScreen. run() advances the state at
 * most once every 30 ms and asks for a repaint. paint draws from that state, loads sprite sheets
 * at set moments, and schedules the next run() through Display.callSerially, so the two keep each
 * other going until stop() is called. They share state through fields: stage and pos drive the
 * sequence, fallingItems and the local* arrays hold notes, bursts and particles, and int[] pixel
 * arrays hold colour-keyed sprite frames drawn with drawRGB. The constructor reads a saved volume
 * from a record store, starts looping MIDI music and enters the title screen, and keyPressed can
 * skip to the closing screen or leave it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also the Runnable passed to Display.callSerially, so the same object both draws
 * the animation and steps it.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    
    
	/**
	 * Current screen: 0 is the title and 1 the intro sequence. Only enterScreen sets it; run and
	 * paint branch on it.
	 */
	private static int screen;

	/**
	 * Set to the last constructed canvas and returned by getInstance.
	 */
	public static Canvas instance;
	/**
	 * 24x24 scratch pixels (576), allocated on entering screen 1. paint copies the visible rows of
	 * a partly hidden top tile of a double piece into it before drawing.
	 */
	private int spriteBuffer[]; 
	/**
	 * Off-screen image, created only when the platform does not double-buffer the canvas. paint
	 * then draws into it and copies it to the screen at the end.
	 */
	private Image backBuffer;
	private boolean doubleBuffered = true;
	
	private Display display;
	
	/**
	 * Image most recently decoded by loadImage. The sheet loaders read pixels from it right after
	 * each call, so each load must come before its getRGB calls.
	 */
	private Image currentim;
    /**
     * Cleared at the start of paint and set again at its end; run takes no step while it is false.
     */
    private boolean ready;      
    /**
     * Whether key presses are accepted. It is cleared after a handled key and when leaving for the
     * menu.
     */
    private boolean interactive; 
    
    /**
     * True until the first paint cuts the note, particle and burst sprites from the "bu" sheet.
     */
    private boolean needsInit;	
    
	private static int fallingItems[][]; //0=x, 1=y, 2 = spritenum, 3 = speed 
	
	/**
	 * Particles are kept in ten slots across parallel arrays, and -1 in localx marks a free slot.
	 * localx and localy are the origin, localtime is the distance from it, localangle is the
	 * direction in degrees kept in 0..359, and localspin is the number of degrees added per frame.
	 */
	private static int localx[];
	private static int localy[];
	private static int localtime[];
	private static short localangle[];
	private static int localspin[];
    
	/**
	 * Cosine of 0, 4, 8 ... 88 degrees scaled by 1000, read only through cosine().
	 */
	private int cosineTable[] = {1000, 997, 990, 978, 961, 939, 913, 882, 848, 809, 766, 719, 669, 615, 559, 500, 438, 374, 309, 242, 173, 104, 34};
	/**
	 * Placements for seven stage-2 sprites. Entries 0..6 are x values and entries 7..13 the
	 * matching y offsets. A negative x such as -2 makes paint clip that sprite at the left edge.
	 */
	public static final int bounceoffset[] = {-2, 20, 35, 49, 115, 137, 156, 48, 52, 44, 47, 47, 31, 57};
	
	//Images
	
	private static int nameimg[], faceimg[], lipidimg[];
	/**
	 * ZLS, ZTF and ZMS are four-frame 24x96 strips with frames at pixel offsets 0, 576, 1152 and
	 * 1728; falling pieces pick them by note value 5, 3 and 1. ZTT, ZRS and ZTO are single 24x24
	 * tiles shown for the same values while a stage finishes.
	 */
	private static int ZLS[], ZTF[], ZMS[], ZTT[], ZRS[], ZTO[];
	/**
	 * Three 24x24 frames each, at offsets 0, 576 and 1152, for the walker sprites that loadTiles
	 * fills.
	 */
	private static int lowerS[], spins[], bounce[];

	/**
	 * 32x8 sprite drawn at the lower right while keys are accepted and a settings record exists.
	 */
	private int smallbar[];
    //Other variables
    private int stage;
    /**
     * Per-stage progress counter advanced by run. It is an x position in stages 0, 4 and 5, the
     * falling y of a piece while waiting, and a frame count while finishing. In stage 2, paint
     * also writes it.
     */
    private int pos;
    /**
     * Set once a piece has appeared in stages 1, 3 or 5. From then on pos tracks the falling piece
     * and the walker stays put.
     */
    private boolean waiting;
    /**
     * Rows landed in the current stage, with a double piece counting as two. Reaching 3 starts the
     * finishing phase.
     */
    private int rowCount;
    /**
     * Values of the left and right tiles of the falling piece: 1, 3 or 5, -1 just after a landing,
     * and 0 before the first draw. At least one of the two always equals the current stage once
     * drawn.
     */
    private int firstnote;
    
    private int secondnote;
    
    /**
     * Set when both notes equal the stage. The two tiles are then stacked vertically at positionX
     * instead of side by side.
     */
    private boolean doublePiece;
    /**
     * Set when rowCount reaches 3. The stacked rows then slide down, and the stage advances once
     * pos passes 104.
     */
    private boolean finishing = false;
    /**
     * x of the left tile: 80 when the first note equals the stage, otherwise 56. Either way, the
     * tile that matches the stage lands at column 80.
     */
    private int positionX;
    
	/**
	 * Landed rows, holding the left tile value per row, with -1 for an empty row; rrbar holds the
	 * right value. A row is written at index rowCount - 1 after rowCount has been raised.
	 */
	private int llbar[];
	
	private int rrbar[];
	
	/**
	 * Cycles 0..6 once per run step. Particles age only when it is 0, so every seventh step.
	 */
	private int counter;
	/**
	 * Title countdown from 88, one per step. The values 85, 50 and 49 trigger the pause, the sheet
	 * loading and the switch to the intro.
	 */
	private int titleCount;
    
	/**
	 * Requests a one-time full draw from paint: the title image on screen 0, or the image loads
	 * and bottom band in stage 6.
	 */
	private boolean redrawtitle;
    /**
     * Animation frame index, usually 0..2 into three-frame sprite strips. In stages 2 and 6 it
     * counts frames instead.
     */
    private int frame;
    /**
     * Together with framePeriod, this slows frame changes in stages 3 and 5 to one every third
     * paint.
     */
    private int frameTimer;
    private int framePeriod = 3;
    
	/**
	 * Shared by getrandom and the particle code in run.
	 */
	private static Random rand;
    
	/**
	 * Speed given to the last small note or burst. Each new one is drawn again until its speed
	 * differs from this.
	 */
	private int lastSpeed;
	/**
	 * x of the last small note; appendNote ignores requests within 3 pixels of it.
	 */
	private int lastNoteX;
	/**
	 * Horizontal shift added to every falling item and burst when drawn.
	 */
	private byte offsetX = 0;
    /**
     * Time of the last run step, used for the 30 ms throttle.
     */
    private long now = System.currentTimeMillis();
    private boolean stopped = false;
    /**
     * MIDI player started by playMusic; stopMusic closes it and sets it to null.
     */
    Player player; 
    VolumeControl volumeControl;
    /**
     * Volume read from the settings record, or 30 if it cannot be read. A value of 0 turns music
     * off.
     */
    int volume;
	/**
	 * Stays true unless the "GEN4" record store opened. While it is true, keys other than -11 are
	 * ignored and smallbar is not drawn.
	 */
	private boolean noSettingsFile;
	/**
	 * Colour-keyed sprites cut from the "bu" sheet on the first paint: a 6x6 particle, 9x9 small
	 * note, 12x12 large note and 24x24 burst.
	 */
	private int particleSprite[];
	private int noteSmall[];
	private int noteLarge[];
	private int burstSprite[];
	
    //--------------Methods--------------\\

    //  Switch to screen "next"
	//  if "next" = 0:
	//     Title Screen
	//  if "next" = 1:
	//     Intro animation
	//       Create and reset the bar and particle arrays

	
    private void enterScreen(int previous, int next)
    {
        //Title Screen
        if(next == 0)
        {
        	// Title entry. titleCount starts the countdown that run and paint follow, and
        	// redrawtitle makes the next paint clear to white and draw the title image.
        	redrawtitle = true;
            titleCount = 88;
            ready = true;
            screen = 0;
            // When stopped, both branches return before scheduling run, so no frame loop starts.
            if(stopped) return;        
        }
        else
        {	
            // Any value of next other than 0 or 1 does nothing.
            if(next != 1)
                return;
            
            // Fresh row arrays, with all five rows marked empty by -1. Particles and falling items
            // are freed too. stage keeps its value, so entering with stage 6 goes straight to the
            // closing screen.
            llbar = new int[5];
            rrbar = new int[5];
            spriteBuffer = new int[576];
            for(int i = 0; i < 5; i++)
            {
            	llbar[i] = -1;
                rrbar[i] = -1;
            }
            for(int i = 0; i < 10; i++)
            {
            	localx[i] = -1;
            	localy[i] = -1;
            	localtime[i] = -1;
            	localangle[i] = -1;
            	localspin[i] = -1;
            }
            clearFallingItems();
            // In screen 1, redrawtitle matters only in stage 6, where it makes the first paint
            // load the closing images.
            redrawtitle = true;
            frame = 0;
            waiting = false;
            ready = true;
            screen = 1;
            if(stopped) return;            
        }
        // Starts the frame loop. run reschedules itself only while throttled; otherwise the next
        // run comes from paint.
        display.callSerially(this);
    }

		                             
	/**
	 * Ends the frame loop, because run and paint stop calling callSerially once this is set.
	 */
	public final void stop()
	{
		stopped = true;
	}
	
	//Frame update, scheduled through display.callSerially(this)
	//--Runs at most once every 30 ms, then asks for a repaint
	
	public final void run()
    {
        // Throttle: if less than 30 ms have passed since the last step, another try is queued and
        // nothing advances.
        long now1 = System.currentTimeMillis();
        if(now1 - now < 30)
        {
            if(!stopped)
                display.callSerially(this);
            return;
        }
        now = now1;
        // While a paint is in progress, no step is taken; the callSerially at the end of paint
        // brings run back.
        if(!ready)
            return;
        if(screen == 0)
        {
            // Stage 6 on the title screen can only come from keyPressed. The intro is entered
            // directly, where stage 6 is the closing screen.
            if(stage == 6)
            {
                redrawtitle = true;
                enterScreen(0, 1);
                return;
            }
            titleCount--;
            // Blocks the calling thread for 2.5 s once, at 85, holding the title still before
            // paint starts adding squares below 85.
            if(titleCount == 85)
                sleep(2500);
            // titleCount starts at 88 and counts down once per frame. paint loads the sprite sheets when
            // it sees 50, so the switch to the intro must come after that, at 49.
            if(titleCount == 49)
            {
                enterScreen(0, 1);
                return;
            }
            repaint(0, 0, 176, 208);
        } else
        if(screen == 1)
        {
            boolean menuShown = false;
            
            // counter wraps through 0..6.
            counter++;
            if(counter == 7)
            {
            	counter = 0;
            }
            // One chance in four per step of a small note rising from the bottom edge, y 208, at a
            // random x, except in stage 2.
            if(stage != 2 && getrandom(4) == 0)
                appendNote(getrandom(176), 208, false);
            if(stage == 0)
            {               
                
                // frame cycles through 0..2, one walker picture per step.
                frame++;
                if(frame == 3)
                    frame = 0;
                // The parity of one random draw picks a spin of +4 or -4 degrees per step, and its
                // remainder by 360 gives the starting angle.
                int rnd = Math.abs(rand.nextInt());
                int spin = rnd % 2 == 0 ? 4 : -4;
                int angle = rnd % 360;
                // spawnParticle adds it only half the time, 16 pixels from a point 32 ahead of the
                // walker.
                spawnParticle(pos + 32, 88, 16, angle, spin);
                pos += 4;
                // pos runs from 0 in steps of 4 to 294, past the right edge. Stage 1 then starts
                // with the walker at -16.
                if(pos >= 294)
                {
                    pos = -16;
                    stage = 1;
                    rowCount = 0;
                    waiting = false;
                }
                
            } else
            if(stage == 1 || stage == 3 || stage == 5)
            {
                
                // Walker speed is 2 per step from 32 to 75, 1 from 76, and otherwise 4; pieces in
                // flight and stage 3 always move 4. In stage 1 from -16, steps of 4 reach 32,
                // steps of 2 reach 76, then steps of 1 reach 80, so pos hits 80 exactly.
                if(pos >= 32 && stage != 3 && !waiting)
                {
                	pos += pos < 76 ? 2 : 1;	
                } else
                {
                	pos += 4;
                }
                if(!finishing)
                {
                    // A piece appears when the walker reaches 80, or 28 in stage 3. pos is then
                    // reused for the piece, starting 36 pixels above the top edge.
                    if((pos == 80 && stage != 3 || pos == 28 && stage == 3) && !waiting)
                    {
                        waiting = true;
                        pos = -36;
                        // Notes take the odd values 1, 3 or 5. The draw repeats until at least one
                        // of the pair equals the current stage, which is also odd here.
                        while(secondnote != stage && firstnote != stage) 
                        {
                        	firstnote = 2 * getrandom(3) + 1;
                        	secondnote = 2 * getrandom(3) + 1;
                        }
                        // With both tiles matching the stage, the piece is a double and starts at
                        // -32 instead of -36.
                        if(secondnote == stage && firstnote == stage)
                        {
                            doublePiece = true;
                            pos = -32;
                        }
                        positionX = firstnote != stage ? 56 : 80;
                    }
                    if(waiting)
                    {
                        // Worked example for stage 1: the first single row lands when pos, rising
                        // 4 per step from -36, reaches 76, which takes 28 steps. The next row
                        // lands at 52.
                        int rowY = 76;
                        if(stage == 3)
                            rowY += 44;
                        // Finished rows stack upward 24 pixels apart from a base of 76, or 120 in
                        // stage 3. A double row, doublePiece, lands one row higher.
                        if(pos == rowY - 24 * rowCount && !doublePiece || pos == (rowY - 24) - 24 * rowCount && doublePiece)
                        {
                        	// rowCount is raised before the write, so a single row goes to index
                        	// rowCount - 1. A double raises it twice and leaves index rowCount - 2
                        	// at -1.
                        	rowCount++;
                            if(doublePiece)
                                rowCount++;
                            pos = -36;
                            doublePiece = false;
                            llbar[rowCount - 1] = firstnote;
                            rrbar[rowCount - 1] = secondnote;
                            // The notes are set to -1 so that the loop below runs. It repeats
                            // until one of the new pair equals the stage.
                            firstnote = -1;
                            secondnote = -1;
                            
                            while(secondnote != stage && firstnote != stage) 
                            {
                            	firstnote = 2 * getrandom(3) + 1;
                            	secondnote = 2 * getrandom(3) + 1;
                            }
                            if(secondnote == stage && firstnote == stage)
                            {
                                doublePiece = true;
                                pos = -32;
                            }
                            positionX = firstnote != stage ? 56 : 80;
                            // Stage 3 ends after one row. Four bursts appear around the landing
                            // spot, pos is set to -128 for stage 4 to run from, faceimg is
                            // released and the rows are cleared.
                            if(stage == 3)
                            {
                            	stage = 4;
                            	dropBurst(96, 158);
                            	dropBurst(72, 158);
                            	dropBurst(96, 182);
                            	dropBurst(72, 182);
                            	pos = -128;
                            	faceimg = null;
                            	for(int i1 = 0; i1 < 5; i1++)
                                {
                                	llbar[i1] = -1;
                                	rrbar[i1] = -1;
                                }
                            	rowCount = 0;
                                waiting = false;
                                finishing = false;
                                doublePiece = false;
                            }
                        }
                    }
                    // Three rows start the finishing phase. Four bursts are placed in a column at
                    // x 80, 16 pixels apart, upward from y 106 (196 in stage 3). Setting finishing
                    // keeps this from repeating.
                    if(rowCount >= 3)
                    {
                        pos = 0;
                        finishing = true;
                        int k3 = 106;
                        if(stage == 3)
                            k3 = 196;
                        for(int j2 = 0; j2 < 4; j2++)
                        	dropBurst(80, k3 - 16 * j2);
                        
                    }
                }
                if(finishing)
                {
                    // While finishing, pos rises by 4 per step from 0, so after 27 steps (108) the
                    // stage advances: 1 goes to 2 and 5 goes to 6.
                    if(pos > 104)
                    {
                    	stage++;
                        pos = 0;
                        for(int k1 = 0; k1 < 5; k1++)
                        {
                        	llbar[k1] = -1;
                        	rrbar[k1] = -1;
                        }
                        // lipidimg is released on leaving stage 1. Entering stage 6 sets
                        // redrawtitle so that paint loads the closing images.
                        if(stage == 2)
                        {
                            lipidimg = null;
                        } else
                        if(stage == 6)
                        {
                            redrawtitle = true;
                            pos = 0;
                            frame = 0;
                        }
                        rowCount = 0;
                        waiting = false;
                        finishing = false;
                        doublePiece = false;
                    }
                }
                
            } else
            if(stage == 2)
            {
                // run adds 2 per step, but paint keeps pos at 64 until its own frame count passes
                // 13. After that pos runs on to 176.
                pos += 2;
                if(pos >= 176)
                {
                	stage = 3; 
                    pos = 0;
                    waiting = false;
                }
                
            } else
            if(stage == 4)
            {
                // From -128 in steps of 4 until it passes 640: 193 steps.
                pos += 4;
                if(pos > 640)
                {
                	pos = 0; 
                    stage = 5;
                }
                
            } else
            if(stage == 6)
            {
                frame++;
                pos++;
                // The closing screen leaves by itself after 200 frames. menuShown skips the repaint
                // because the canvas is no longer current.
                if(frame == 200)
                {
                    menuShown = true;
                    // Releases all sprite arrays before creating the menu, the same release
                    // keyPressed does.
                    llbar = null;
                    rrbar = null;
                    
                    ZLS = null;
                    ZTF = null;
                    ZMS = null;
                    ZTT = null;
                    ZRS = null;
                    ZTO = null;
                    spins = null;
                    lowerS = null;
                    bounce = null;
                    
                    
                    smallbar = null;
                    
                    faceimg = null;
                    lipidimg = null;
                    nameimg = null;
                    
                    display.setCurrent(new MenuScreen());
                }                
            }
            
            // Items rise by their speed each step. In stage 6 they are kept until 90 pixels above
            // the top instead of 0.
            moveFallingItems(stage != 6 ? 0 : -90);

            //Moves the particles and turns the ones that went far enough into falling items
            for(int i = 0; i < 10; i++)
            {
                if(localx[i] == -1)
                    continue;
                // The angle advances by spin and wraps into 0..359. Spin is ±4, so one correction
                // is enough.
                localangle[i] = (short)(localangle[i] + localspin[i]);
                if(localangle[i] < 0)
                    localangle[i] = (short)(360 + localangle[i]);
                else
                if(localangle[i] >= 360)
                    localangle[i] = (short)(localangle[i] - 360);
                // Every seventh step a particle moves 1 further from its origin, and the origin
                // rises 4 pixels.
                if(counter == 0)
                {
                    localtime[i] = localtime[i] + 1;
                    localy[i] = localy[i] - 4;
                }
                // Polar to screen in thousandths: p = x + r·cos(a), and p2 = y + r·cos(90 - a),
                // which is y + r·sin(a). Example: x 32, y 88, r 16 and a 60 give p = 32 +
                // 16·500/1000 = 40 and p2 = 88 + 16·882/1000 = 102.
                int p = localx[i] + localtime[i] * cosine(localangle[i]) / 1000;
                int p2 = localy[i] + localtime[i] * cosine(90 - localangle[i]) / 1000;
                // Past age 50, a particle becomes a small note at its position and its slot is
                // freed. Otherwise it survives only while inside the 0..128 square.
                if(localtime[i] > 50)
                {
                	appendNote(p, p2, false);
                } else
                if(p >= 0 && p <= 128 && p2 >= 0 && p2 <= 128)
                {
                    continue;
                }
                localx[i] = -1;
                localy[i] = -1;
                localtime[i] = -1;
                localangle[i] = -1;
                localspin[i] = -1;
            }

            if(menuShown)
                return;
            repaint(0, 0, 176, 208);
        }
    }

	//Create a falling note at the given location, a large one if "big"
	private void appendNote(int x, int y, boolean big)
    {
        // Requests within 3 pixels of the last small note's x are dropped, which spaces the notes
        // out.
        if(Math.abs(x - lastNoteX) > 3)
        {
            if(!big)
            {
            	// Takes the first free slot among 0..19; if all are taken, the note is dropped.
            	for(int i = 0; i < 20; i++)
                {
                    if(fallingItems[i][0] == -1)
                    {                	
                        fallingItems[i][0] = x;
                        lastNoteX = x;
                        fallingItems[i][1] = y;
                        int k5;
                        while((k5 = getrandom(3) + 2) == lastSpeed) ;
                        fallingItems[i][3] = k5;
                        // The sprite code is speed + 2 minus 0 or 1, giving 3..6. Code 4 is moved
                        // to 3 because paint draws code 4 as a large note. Example: speed 2 with a
                        // draw of 0 gives 4, stored as 3.
                        fallingItems[i][2] = k5 - getrandom(2) + 2;
                        if(fallingItems[i][2] == 4)
                        	fallingItems[i][2] = 3;
                        lastSpeed = k5;
                        return;
                    }
                }
            } else
            { 
            	// Large notes overwrite a random slot 1..19 whether or not it is free, always get
            	// code 4, and leave lastNoteX and lastSpeed unchanged.
            	int j4 = getrandom(19) + 1;
            	fallingItems[j4][0] = x;
            	fallingItems[j4][1] = y;
            	int j5;
            	fallingItems[j4][3] = j5 = getrandom(3) + 2;
            	fallingItems[j4][2] = (j5 - getrandom(2)) + 2;
            	fallingItems[j4][2] = 4;            
            }
        }
    }

    private void dropBurst(int x, int y)
    {
    	// Bursts use only slots 20..23; with all four busy, the call does nothing. Burst slots are
    	// drawn with burstSprite whatever their code.
    	for(int i = 20; i < 24; i++)
        {
            if(fallingItems[i][0] == -1)
            {
            	fallingItems[i][0] = x;
            	fallingItems[i][1] = y;
            	int k5;
                while((k5 = getrandom(3) + 2) == lastSpeed) ;
                lastSpeed = k5;
                fallingItems[i][3] = k5;
                fallingItems[i][2] = 4;
                return;
            }
        }
    }

    private void spawnParticle(int x, int y, int radius, int angle, int spin)
    {
        // Half of the calls add nothing. Otherwise the first free of the ten slots is filled, and
        // if none is free nothing is added.
        if(getrandom(2) == 0)
        {
            int i1 = 0;
            do
            {
                if(i1 >= 10)
                    return;
                if(localx[i1] == -1)
                {
                    localx[i1] = x;
                    localy[i1] = y;
                    // The starting radius goes into localtime, which run increases as the particle
                    // ages.
                    localtime[i1] = radius;
                    localangle[i1] = (short)angle;
                    localspin[i1] = spin;
                    return;
                }
                i1++;
            } while(true);
        }
    }

    private static void applyColorKey(int key, int pixels[], int count)
    {
        // Pixels exactly equal to key, alpha included, get alpha 0, so drawRGB with processAlpha
        // true skips them. Only the first count entries are examined.
        for(int j = 0; j < count; j++)
            if(pixels[j] == key)
            	pixels[j] &= 0xffffff;
    }

   //Graphic updates
    public final void paint(Graphics g)
    {
    	Graphics gr = null;
        // Marks a paint in progress so that run skips its step.
        ready = false;
        // Without platform double buffering, everything below is drawn into backBuffer and copied
        // to the screen at the end.
        if(!doubleBuffered)
        {
            gr = g;
            g = backBuffer.getGraphics();
        }      
        // One-time cut from the "bu" sheet: 12x12 at (0,0), 9x9 at (12,0), 6x6 at (21,0) and 24x24
        // at (0,24). The large note's top-left pixel is the key for all four.
        if(needsInit)
        {
        	loadImage("bu");
            currentim.getRGB(noteLarge, 0, 12, 0, 0, 12, 12);
            currentim.getRGB(noteSmall, 0, 9, 12, 0, 9, 9);
            currentim.getRGB(particleSprite, 0, 6, 21, 0, 6, 6);
            currentim.getRGB(burstSprite, 0, 24, 0, 24, 24, 24);
            int key = noteLarge[0];
            applyColorKey(key, noteLarge, 144);
            applyColorKey(key, noteSmall, 81);
            applyColorKey(key, particleSprite, 36);
            applyColorKey(key, burstSprite, 576);
            needsInit = false;
        }
        if(screen == 0)
        {
            // The title image is drawn once on white. Later title frames only draw on top of it,
            // so the squares pile up.
            if(redrawtitle)
            {
                loadImage("n");
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(currentim, 18, 41, 0);
                redrawtitle = false;
            }
            // From titleCount 84 on, each frame adds 400 random 4x4 squares.
            if(titleCount < 85)
            {
                g.setColor(0xff7708);
                for(int i1 = 0; i1 < 400; i1++)
                {
                	g.fillRect(getrandom(172), getrandom(204), 4, 4);
                }
            }
            if(titleCount == 50)
            {                
                // Loads every sheet the intro needs in one frame: loadTiles, then the tiles from
                // "tab", then the 64x64 cells from "mi".
                loadTiles();
                
                loadImage("tab");
                
                // ZLS, ZTF and ZMS each receive a 24x96 strip (2304 pixels in an array of 2328).
                // ZTT, ZRS and ZTO each receive one 24x24 tile.
                ZLS = new int[2328];
                
                ZTT = new int[600];
                
                ZTF = new int[2328];
                
                ZRS = new int[576];
                
                ZMS = new int[2328];
                
                ZTO = new int[576];
                
                smallbar = new int[256];
                // smallbar is cut from (0,120), the single tiles along y 96 at x 0, 24 and 48, and
                // the strips along y 0 at x 0, 24 and 48. Each is keyed by its own first pixel.
                currentim.getRGB(smallbar, 0, 32, 0, 120, 32, 8);
                applyColorKey(smallbar[0], smallbar, 256);
                currentim.getRGB(ZTT, 0, 24, 0, 96, 24, 24);
                applyColorKey(ZTT[0], ZTT, 576);
                currentim.getRGB(ZRS, 0, 24, 24, 96, 24, 24);
                applyColorKey(ZRS[0], ZRS, 576);
                currentim.getRGB(ZTO, 0, 24, 48, 96, 24, 24);
                applyColorKey(ZTO[0], ZTO, 576);
                currentim.getRGB(ZLS, 0, 24, 0, 0, 24, 96);
                applyColorKey(ZLS[0], ZLS, 2304);
                currentim.getRGB(ZTF, 0, 24, 24, 0, 24, 96);
                applyColorKey(ZTF[0], ZTF, 2304);
                currentim.getRGB(ZMS, 0, 24, 48, 0, 24, 96);
                applyColorKey(ZMS[0], ZMS, 2304);
                // Only the first 4096 entries of workbuffer are used per cut.
                int workbuffer[] = new int[9216];
                loadImage("mi");
                faceimg = new int[12352];
                lipidimg = new int[12352];
                nameimg = new int[12352];
                // The "mi" sheet is a 3x3 grid of 64x64 cells. Row 0 fills nameimg, row 1 faceimg
                // and row 2 lipidimg, with column k1 going to frame k1 at offset 4096·k1.
                for(int k1 = 0; k1 < 3; k1++)
                {
                    currentim.getRGB(workbuffer, 0, 64, 64 * k1, 0, 64, 64);
                    System.arraycopy(workbuffer, 0, nameimg, k1 * 64 * 64, 4096);
                    currentim.getRGB(workbuffer, 0, 64, 64 * k1, 64, 64, 64);
                    System.arraycopy(workbuffer, 0, faceimg, k1 * 64 * 64, 4096);
                    currentim.getRGB(workbuffer, 0, 64, 64 * k1, 128, 64, 64);
                    System.arraycopy(workbuffer, 0, lipidimg, k1 * 64 * 64, 4096);
                }

                // Keyed over the full length of 12352, which includes 64 entries past the three
                // frames that stay as allocated.
                applyColorKey(nameimg[0], nameimg, 12352);
                applyColorKey(faceimg[0], faceimg, 12352);
                applyColorKey(lipidimg[0], lipidimg, 12352);
            }

        } else
        if(screen == 1)
        {
            // One-time closing-screen setup: the face at 138x106, the name at 176x45, and the
            // "lipid" sheet in two parts. Its lower 176x72 part, starting at y 51, is drawn once
            // at y 136 over an orange band. lipidimg is then refilled with the upper 176x51 part,
            // drawn every frame. The face's key is used for both lipid parts.
            if(stage == 6 && redrawtitle)
            {            	
            	faceimg = null;
            
                faceimg = new int[14628];
                loadImage("face");
                currentim.getRGB(faceimg, 0, 138, 0, 0, 138, 106);
                int key = faceimg[0];
                applyColorKey(key, faceimg, 14628);
                nameimg = new int[7920];
                loadImage("name");
                currentim.getRGB(nameimg, 0, 176, 0, 0, 176, 45);
                applyColorKey(nameimg[0], nameimg, 7920);
                lipidimg = null;
                lipidimg = new int[12672];
                loadImage("lipid");
                currentim.getRGB(lipidimg, 0, 176, 0, 51, 176, 72);
                applyColorKey(key, lipidimg, 12672);
                g.setColor(0xff7708);
                g.fillRect(0, 136, 176, 72);
                g.drawRGB(lipidimg, 0, 176, 0, 136, 176, 72, true);             //---------------Bottom text background-------\\
                currentim.getRGB(lipidimg, 0, 176, 0, 0, 176, 51);
                applyColorKey(key, lipidimg, 8976);
                redrawtitle = false;
            }
            g.setColor(0xff7708);
            // In stage 6 only rows 0..135 are refilled each frame, so this code does not repaint
            // the band drawn during setup.
            if(stage != 6)
                g.fillRect(0, 0, 176, 208);	//Orange Background
            else
                g.fillRect(0, 0, 176, 136);
            
            //Draws the falling regular items
            for(int k3 = 0; k3 < 20; k3++)
                if(fallingItems[k3][0] != -1 && fallingItems[k3][1] > 0 && stage != 6)
                {
                    if(fallingItems[k3][2] == 4)
                        g.drawRGB(noteLarge, 0, 12, fallingItems[k3][0] + offsetX, fallingItems[k3][1], 12, 12, true);
                    else
                        g.drawRGB(noteSmall, 0, 9, fallingItems[k3][0] + offsetX, fallingItems[k3][1], 9, 9, true);
                }

            if(stage == 0)
            {
                for(int k4 = 0; k4 < 10; k4++)
                    if(localx[k4] != -1)
                    	g.drawRGB(particleSprite, 0, 6, localx[k4] + localtime[k4] * cosine(localangle[k4]) / 1000, localy[k4] + localtime[k4] * cosine(90 - localangle[k4]) / 1000, 6, 6, true);
            }
            
            if(stage == 0)
            {
                if(frame == 3)
                    frame = 0;
                // The walker's height bobs around 66, since cosine(pos*4)/70 spans about -14..14.
                // Example: pos 15 gives cosine(60)/70 = 7, so y is 73.
                int l1 = 66 + cosine(pos * 4) / 70;

                    //Image, offset, scanlength, x, y, width, height

                if(pos >= 0)
                	g.drawRGB(lipidimg, frame * 4096, 64, pos, l1, 64, 64, true);
                else
                	g.drawRGB(lipidimg, frame * 4096 - pos, 64, 0, l1, 64 + pos, 64, true);
                // Six followers, two per formula, trail the walker at fixed gaps and bob on their
                // own cosine phases. Each is drawn whole when its x is 0 or more. When x is
                // between -23 and -1 it is clipped: drawing starts -x columns into the frame and
                // the width shrinks. Further left it is skipped.
                for(int j1 = 0; j1 < 2; j1++)
                {
                    if(pos - 35 - 50 * j1 >= 0)
                    	g.drawRGB(bounce, 576 * frame, 24, pos - 35 - 50 * j1, 75 + cosine((pos - 20) / 2) / 90 + 36, 24, 24, true);
                    else
                    if(pos - 35 - 50 * j1 > -24)
                    	g.drawRGB(bounce, 576 * frame - (pos - 35 - 50 * j1), 24, 0, 75 + cosine((pos - 20) / 2) / 90 + 36, 24 + (pos - 35 - 50 * j1), 24, true);
                    if(pos - 50 - 70 * j1 >= 0)
                    	g.drawRGB(bounce, 576 * frame, 24, pos - 50 - 70 * j1, 51 - 10 * j1 + cosine((pos - 60) * 2 - 45 * j1) / (110 - 30 * j1) + 36, 24, 24, true);
                    else
                    if(pos - 50 - 70 * j1 > -24)
                    	g.drawRGB(bounce, 576 * frame - (pos - 50 - 70 * j1), 24, 0, 51 - 10 * j1 + cosine((pos - 60) * 2 - 45 * j1) / (110 - 30 * j1) + 36, 24 + (pos - 50 - 70 * j1), 24, true);
                    if(pos - 20 - 55 * j1 >= 0)
                    	g.drawRGB(bounce, 576 * frame, 24, pos - 20 - 55 * j1, 23 + cosine(pos - 45 - 30 * j1) / 120 + 36, 24, 24, true);
                    else
                    if(pos - 20 - 55 * j1 > -24)
                    	g.drawRGB(bounce, 576 * frame - (pos - 20 - 55 * j1), 24, 0, 23 + cosine(pos - 45 - 30 * j1) / 120 + 36, 24 + pos - 20 - 55 * j1, 24, true);
                }
                
            } else
            
            if(stage == 1 || stage == 3 || stage == 5)
            {
                // Stage 1 changes frame every paint. Stages 3 and 5 change it only when frameTimer
                // is 0, which it counts as 1, 2, 0 again, so every third paint. In stage 5,
                // leaving frame 0 also needs a 1-in-5 draw.
                if(stage != 1 && frameTimer != 0)
                {
                    frameTimer++;
                    if(frameTimer >= framePeriod)
                        frameTimer = 0;
                } else
                {
                    if(stage != 5 || frame != 0 || getrandom(5) == 1)
                        frame++;
                    if(frame == 3)
                        frame = 0;
                    frameTimer++;
                }
                if(!finishing)
                {
                    // Until a stage finishes, the walker is drawn. In stage 1 it enters at x 160 -
                    // pos and halts at 80 once waiting.
                    if(stage == 1)
                    {
                        int l1 = !waiting ? 160 - pos : 80;
                        g.drawRGB(bounce, 576 * frame, 24, l1, 100, 24, 24, true);
                    }
                    if(stage == 3)
                    {
                        // In stage 3 it rises from the bottom at x 96. Once waiting, it stands at
                        // y 182 with a second copy one frame behind at x 72.
                        if(!waiting)
                        	g.drawRGB(spins, 576 * frame, 24, 96, 208 - pos, 24, 24, true);
                        else
                        {
                        	g.drawRGB(spins, 576 * frame, 24, 96, 182, 24, 24, true);
                            int k2 = (frame + 2) % 3;
                            g.drawRGB(spins, 576 * k2, 24, 72, 182, 24, 24, true);
                        }
                    }
                    if(stage == 5)
                    {
                        if(!waiting)
                        {
                            if(pos < 0)
                            	g.drawRGB(lowerS, 576 * frame - pos, 24, 0, 100, 16 + pos, 24, true);
                            else
                            	g.drawRGB(lowerS, 576 * frame, 24, pos, 100, 24, 24, true);
                        } else
                        {
                            g.drawRGB(lowerS, 576 * frame, 24, 80, 100, 24, 24, true);
                        }
                    }
                }

                int rows = 0;
                if(stage == 3 && waiting)
                {
                    int i2 = 0;
                    // The stage-3 piece is the ZTF pair at x 72 and 96, drawn 44 below pos. A
                    // value above 184 is replaced by 150. For k3 below 0 the top -k3 rows are
                    // skipped: with k3 at -10, drawing starts 240 pixels into the frame at y 0 and
                    // is 14 rows high.
                    int k3 = pos - 26 + 80 - 10;
                    if(k3 > 184)
                        k3 = 150;
                    if(k3 < 0)
                        i2 = k3;
                    if(k3 > -24)
                    {
                        g.drawRGB(ZTF, 1728 - 24 * i2, 24, 72, k3 - i2,  24, 24 + i2, true);
                        
                        g.drawRGB(ZTF, 576 - 24 * i2, 24, 96, k3 - i2,  24, 24 + i2, true);
                    }
                } else
                if(!doublePiece && waiting && !finishing)
                {
                    // Single piece: the left tile uses frame 3 and the right tile frame 1 of the
                    // strip chosen by its note (5 ZLS, 3 ZTF, 1 ZMS). Both are clipped at the top
                    // in the same way while pos is between -23 and 0.
                    int i2 = 0;
                    if(pos > -24)
                    {
                        if(pos <= 0)
                            i2 = pos;
                        if(firstnote == 5)
                        	g.drawRGB(ZLS, 1728 - 24 * i2,  24, positionX, pos - i2,  24, 24 + i2, true);
                        else
                        if(firstnote == 3)
                        	g.drawRGB(ZTF, 1728 - 24 * i2,  24, positionX, pos - i2,  24, 24 + i2, true);
                        else
                        if(firstnote == 1)
                        	g.drawRGB(ZMS, 1728 - 24 * i2,  24, positionX, pos - i2,  24, 24 + i2, true);
	                        
                        if(secondnote == 5)
                        	g.drawRGB(ZLS, 576 - 24 * i2,  24, positionX + 24, pos - i2,  24, 24 + i2, true);
                        else
                        if(secondnote == 3)
                        	g.drawRGB(ZTF, 576 - 24 * i2,  24, positionX + 24, pos - i2,  24, 24 + i2, true);
                        else
                        if(secondnote == 1)
                        	g.drawRGB(ZMS, 576 - 24 * i2,  24, positionX + 24, pos - i2,  24, 24 + i2, true);
                    }
                } else
                if(doublePiece && waiting && !finishing)
                {
                    if(pos > -24)
                    {
                        // Double piece: the top tile is frame 0 at pos and the bottom tile frame 2
                        // at pos + 24, both at positionX. The top tile's hidden rows are cut by
                        // copying rows -pos..23 into spriteBuffer and drawing that from offset 0.
                        if(pos < 0)
                        {
                            if(firstnote == 5)
                                System.arraycopy(ZLS, -24 * pos, spriteBuffer, 0, 24 * (24 + pos));
                            if(firstnote == 1)
                                System.arraycopy(ZMS, -24 * pos, spriteBuffer, 0, 24 * (24 + pos));
                            g.drawRGB(spriteBuffer, 0, 24, positionX, 0, 24, 24 + pos, true);
                        } else
                        if(firstnote == 5)
                        	g.drawRGB(ZLS, 0, 24, positionX, pos, 24, 24, true);
                        else
                        if(firstnote == 1)
                        	g.drawRGB(ZMS, 0, 24, positionX, pos, 24, 24, true);
                    }
                    int i3 = 0;
                    if(pos + 24 > -24)
                    {
                        if(pos + 24 <= 0)
                            i3 = pos + 24;
                        if(secondnote == 5)
                        	g.drawRGB(ZLS, 1152 - 24 * i3, 24, positionX, (pos + 24) - i3,  24, 24 + i3, true);
                        else if(secondnote == 1)
                        	g.drawRGB(ZMS, 1152 - 24 * i3, 24, positionX, (pos + 24) - i3,  24, 24 + i3, true);
                    }
                }

                // While a piece is falling, the landed rows are redrawn from the bottom up. rows
                // counts the height drawn so far, with a double adding 2. Example in stage 1:
                // after one single row, the next row is drawn at 76 - 24 = 52.
                for(int i5 = 0; i5 < 5; i5++)
                    if(llbar[i5] != -1)
                    {
                        int k5 = llbar[i5] != stage ? 56 : 80;
                        int j5 = 76;
                        if(stage == 3)
                            j5 += 44;
                        // Unequal values mean a single row, drawn as frames 3 and 1 side by side.
                        // Equal values occur only for a double, drawn stacked as frames 0 and 2.
                        if(llbar[i5] != rrbar[i5] && waiting && !finishing)
                        {
                            if(llbar[i5] == 5)
                            	g.drawRGB(ZLS, 1728, 24, k5, j5 - 24 * rows,  24, 24, true);
                            else
                            if(llbar[i5] == 3)
                            	g.drawRGB(ZTF, 1728, 24, k5, j5 - 24 * rows,  24, 24, true);
                            else
                            if(llbar[i5] == 1)
                            	g.drawRGB(ZMS, 1728, 24, k5, j5 - 24 * rows,  24, 24, true);
                            
                            if(rrbar[i5] == 5)
                            	g.drawRGB(ZLS, 576, 24, k5 + 24, j5 - 24 * rows,  24, 24, true);
                            else
                            if(rrbar[i5] == 3)
                            	g.drawRGB(ZTF, 576, 24, k5 + 24, j5 - 24 * rows,  24, 24, true);
                            else
                            if(rrbar[i5] == 1)
                            	g.drawRGB(ZMS, 576, 24, k5 + 24, j5 - 24 * rows,  24, 24, true);
                            rows++;
                            continue;
                        }
                        if(llbar[i5] == rrbar[i5] && waiting && !finishing)
                        {
                            if(llbar[i5] == 5)
                            	g.drawRGB(ZLS, 0, 24, k5, j5 - 24 - 24 * rows,  24, 24, true);
                            else
                            if(llbar[i5] == 3)
                            	g.drawRGB(ZTF, 0, 24, k5, j5 - 24 - 24 * rows,  24, 24, true);
                            else
                            if(llbar[i5] == 1)
                            	g.drawRGB(ZMS, 0, 24, k5, j5 - 24 - 24 * rows,  24, 24, true);
                           
                            if(rrbar[i5] == 5)
                            	g.drawRGB(ZLS, 1152, 24, k5, j5 - 24 * rows,  24, 24, true);
                            else
                            if(rrbar[i5] == 3)
                            	g.drawRGB(ZTF, 1152, 24, k5, j5 - 24 * rows,  24, 24, true);
                            else
                            if(rrbar[i5] == 1)
                            	g.drawRGB(ZMS, 1152, 24, k5, j5 - 24 * rows,  24, 24, true);
                           
                            rows += 2;
                        }
                    }

                // While finishing, each stored tile whose value differs from the stage is drawn as
                // its ZTT, ZRS or ZTO tile and shifted down by 2·pos, which is 8 pixels per step.
                // Tiles matching the stage are not drawn.
                if(finishing)
                {
                    for(int j5 = 0; j5 < 5; j5++)
                        if(llbar[j5] != -1)
                        {
                            int l5 = llbar[j5] != stage ? 56 : 80;
                            int i5 = 76;
                            if(stage == 3)
                                i5 += 44;
                            if(llbar[j5] != rrbar[j5] && waiting)
                            {
                                if(llbar[j5] == 5 && stage != 5)
                                	g.drawRGB(ZTT, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(llbar[j5] == 3 && stage != 3)
                                	g.drawRGB(ZRS, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(llbar[j5] == 1 && stage != 1)
                                	g.drawRGB(ZTO, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                if(rrbar[j5] == 5 && stage != 5)
                                	g.drawRGB(ZTT, 0,  24, l5 + 24, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(rrbar[j5] == 3 && stage != 3)
                                	g.drawRGB(ZRS, 0,  24, l5 + 24, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(rrbar[j5] == 1 && stage != 1)
                                	g.drawRGB(ZTO, 0,  24, l5 + 24, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                rows++;
                                continue;
                            }
                            if(llbar[j5] == rrbar[j5] && waiting)
                            {
                                if(llbar[j5] == 5 && stage != 5)
                                	g.drawRGB(ZTT, 0,  24, l5, i5 - 32 - 24 * rows + 2 * pos,  24,  24, true);
                                else
                                if(llbar[j5] == 3 && stage != 3)
                                	g.drawRGB(ZRS, 0,  24, l5, i5 - 32 - 24 * rows + 2 * pos,  24,  24, true);
                                else
                                if(llbar[j5] == 1 && stage != 1)
                                	g.drawRGB(ZTO, 0,  24, l5, i5 - 32 - 24 * rows + 2 * pos,  24,  24, true);
                                if(rrbar[j5] == 5 && stage != 5)
                                	g.drawRGB(ZTT, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(rrbar[j5] == 3 && stage != 3)
                                	g.drawRGB(ZRS, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                else
                                if(rrbar[j5] == 1 && stage != 1)
                                	g.drawRGB(ZTO, 0,  24, l5, (i5 - 24 * rows) + 2 * pos,  24,  24, true);
                                rows += 2;
                            }
                        }
                }

                //Draws the large burst items
                for(int k5 = 20; k5 < 24; k5++)
                    if(fallingItems[k5][1] > 0)
                    	g.drawRGB(burstSprite, 0, 24, fallingItems[k5][0] + offsetX, fallingItems[k5][1], 24, 24, true);
            } else
            if(stage == 2)
            {
                // Stage 2 opens with the face (frame 2 of faceimg) and seven spins sprites rising
                // from the bottom as pos climbs to 64. The sprites at even indexes rise twice as
                // fast.
                if(pos < 64)
                {
                    for(int l3 = 1; l3 < 7; l3 += 2)
                    {
                        if(bounceoffset[l3] >= 0)
                            g.drawRGB(spins, 0, 24, bounceoffset[l3], (208 - pos + bounceoffset[7 + l3]) - 4, 24, 24, true);
                        else
                        	g.drawRGB(spins, -bounceoffset[l3], 24, 0, (208 - pos + bounceoffset[7 + l3]) - 4, 24 + bounceoffset[l3], 24, true);
                    }

                    for(int l4 = 0; l4 < 7; l4 += 2)
                    {
                        if(bounceoffset[l4] >= 0)
                            g.drawRGB(spins, 0, 24, bounceoffset[l4], (208 - 2 * pos + 2 * bounceoffset[7 + l4]) - 4, 24, 24, true);
                        else
                        	g.drawRGB(spins, -bounceoffset[l4], 24, 0, (208 - 2 * pos + 2 * bounceoffset[7 + l4]) - 4, 24 + bounceoffset[l4], 24, true);
                    }

                    g.drawRGB(faceimg, (64 * 64) * 2, 64, 55, 208 - pos, 64, 64, true);
                } else
                if(pos <= 66 && !waiting)
                {
                    // Pinned phase: each paint raises frame and resets pos to 64, so run's +2
                    // never gets past 66. Each paint drops a large note at one of four fixed
                    // points near the bottom. frame then picks the sprite frame j1 and sometimes
                    // puts another large note in slot frame.
                    frame++;
                    pos = 64;
                    int i4;
                    int l5;
                    int j5;
                    if((j5 = getrandom(4)) == 0)
                    {
                    	i4 = 10;
                        l5 = 192;
                    } else
                    if(j5 == 1)
                    {
                    	i4 = 23;
                        l5 = 194;
                    } else
                    if(j5 == 2)
                    {
                    	i4 = 38;
                        l5 = 196;
                    } else
                    {
                    	i4 = 45;
                        l5 = 193;
                    }
                    appendNote(i4, l5, true);
                    int j1 = frame;
                    // Frames 1, 3, 5 and 7 use j1 = 1, and frame 4 uses 2, each with a large note.
                    // Frames 2 and 6 use 0. Frames 8..13 use 2, with a note half the time. From 14
                    // on, waiting ends the phase and pos can pass 66.
                    if(j1 == 1 || j1 == 3 || j1 == 5 || j1 == 7)
                    {
                        j1 = 1;
                        fallingItems[frame][0] = 62 + getrandom(40);
                        fallingItems[frame][1] = 168 - getrandom(25);
                        fallingItems[frame][2] = 4;
                        fallingItems[frame][3] = 2 + getrandom(3);
                    } else
                    if(j1 == 2 || j1 == 6)
                    {
                        j1 = 0;
                    } else
                    if(j1 == 4)
                    {
                        j1 = 2;
                        fallingItems[frame][0] = 62 + getrandom(40);
                        fallingItems[frame][1] = 168 - getrandom(25);
                        fallingItems[frame][2] = 4;
                        fallingItems[frame][3] = 2 + getrandom(3);
                    } else
                    if(j1 >= 8 && j1 <= 13)
                    {
                        j1 = 2;
                        if(getrandom(2) == 0)
                        {
                            fallingItems[frame][0] = 62 + getrandom(40);
                            fallingItems[frame][1] = 168 - getrandom(20);
                            fallingItems[frame][2] = 4;
                            fallingItems[frame][3] = 2 + getrandom(3);
                        }
                    } else
                    if(j1 >= 13)
                    {
                        j1 = 2;
                        frame = 2;
                        waiting = true;
                        pos = 64;
                    }
                    g.drawRGB(faceimg, j1 * 4096, 64, 55, 208 - pos, 64, 64, true);

                    for(int i7 = 1; i7 < 7; i7 += 2)
                    {
                        if(bounceoffset[i7] >= 0)
                            g.drawRGB(spins, 576 * j1, 24, bounceoffset[i7], pos + bounceoffset[i7 + 7] + 80 - 4, 24, 24, true);
                        else
                        	g.drawRGB(spins, 576 * j1 - bounceoffset[i7], 24, 0, pos + bounceoffset[i7 + 7] + 80 - 4, 24 + bounceoffset[i7], 24, true);
                    }

                    for(int i7 = 0; i7 < 7; i7 += 2)
                    {
                        if(bounceoffset[i7] >= 0)
                            g.drawRGB(spins, 576 * j1, 24, bounceoffset[i7], -16 + pos + bounceoffset[i7 + 7] + 80 - 4, 24, 24, true);
                        else
                        	g.drawRGB(spins, 576 * j1 - bounceoffset[i7], 24, 0, -16 + pos + bounceoffset[i7 + 7] + 80 - 4, 24 + bounceoffset[i7], 24, true);
                    }
                } else
                {
                    // After the pinned phase, the face and sprites move down with pos until run
                    // ends the stage at 176.
                    g.drawRGB(faceimg, (64 * 64) * 2, 64, 55, pos + 80, 64, 64, true);
                    
                    for(int i4 = 1; i4 < 7; i4 += 2)
                    {
                        if(bounceoffset[i4] >= 0)
                            g.drawRGB(spins, 0, 24, bounceoffset[i4], (pos + bounceoffset[7 + i4] + 80) - 4, 24, 24, true);
                        else
                        	g.drawRGB(spins, -bounceoffset[i4], 24, 0, (pos + bounceoffset[7 + i4] + 80) - 4, 24 + bounceoffset[i4], 24, true);
                    }

                    for(int l5 = 0; l5 < 7; l5 += 2)
                    {
                        if(bounceoffset[l5] >= 0)
                        	g.drawRGB(spins, 0, 24, bounceoffset[l5], ((-16 + pos) + bounceoffset[7 + l5] + 80) - 4, 24, 24, true);
                        else
                            g.drawRGB(spins, -bounceoffset[l5], 24, 0, ((-16 + pos) + bounceoffset[7 + l5] + 80) - 4, 24 + bounceoffset[l5], 24, true);
                    }
                }

                for(int k5 = 20; k5 < 24; k5++)
                    if(fallingItems[k5][1] > 0)
                    	g.drawRGB(burstSprite, 0, 24, fallingItems[k5][0] + offsetX, fallingItems[k5][1], 24, 24, true);
            } else
            if(stage == 4)
            {
                // Only large notes are drawn in stage 4.
                for(int j4 = 0; j4 < 20; j4++)
                    if(fallingItems[j4][0] != -1 && fallingItems[j4][2] == 4)
                        g.drawRGB(noteLarge, 0, 12, fallingItems[j4][0] + offsetX, fallingItems[j4][1],  12,  12, true);

                
                // Up to pos 316, the name sprite slides right at x pos. It shows frame 1 at 56 and
                // frame 2 at 68, 72, 80 and 84. Three tile pairs at y 48, 80 and 106 follow at
                // 4/5, 3/4 and 5/6 of its speed. Example: at pos 100 the left tiles are at x 30, 5
                // and 23.
                if(pos <= 316)
                {
                    if(pos != 68 && pos != 72 && pos != 80 && pos != 84)
                    {
                        if(pos == 56)
                        	g.drawRGB(nameimg,  (64 * 64) * 1,  64, pos, 55,  64,  64, true);
                        else
                        if(pos >= 0)
                        	g.drawRGB(nameimg,  0,  64, pos, 55,  64,  64, true);
                        else
                        if(pos > -64)
                        	g.drawRGB(nameimg,  0 - pos,  64, 0, 55,  64 + pos,  64, true);
                    } else
                    {
                    	g.drawRGB(nameimg,  (64 * 64) * 2,  64, pos, 55,  64,  64, true);
                    }

                    // Each pair shows frame 3 on the left and frame 1 of a strip 24 to its right,
                    // both clipped at the left edge like the other sprites.
                    if(pos * 4 / 5 - 50 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 3,  24, pos * 4 / 5 - 50, 48,  24,  24, true);
                    else
                    if(pos * 4 / 5 - 50 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 3 - (pos * 4 / 5 - 50),  24, 0, 48,  24 + (pos * 4 / 5 - 50),  24, true);
                    if(pos * 3 / 4 - 70 >= 0)
                    	g.drawRGB(ZMS,  (24 * 24) * 3,  24, pos * 3 / 4 - 70, 80,  24,  24, true);
                    else
                    if(pos * 3 / 4 - 70 > -24)
                    	g.drawRGB(ZMS,  (24 * 24) * 3 - (pos * 3 / 4 - 70),  24, 0, 80,  24 + (pos * 3 / 4 - 70),  24, true);
                    if(pos * 5 / 6 - 60 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 3,  24, pos * 5 / 6 - 60, 106,  24,  24, true);
                    else
                    if(pos * 5 / 6 - 60 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 3 - (pos * 5 / 6 - 60),  24, 0, 106,  24 + (pos * 5 / 6 - 60),  24, true);
                    if(pos * 4 / 5 - 50 + 24 >= 0)
                    	g.drawRGB(ZMS,  (24 * 24) * 1,  24, pos * 4 / 5 - 50 + 24, 48,  24,  24, true);
                    else
                    if(pos * 4 / 5 - 50 + 24 > -24)
                    	g.drawRGB(ZMS,  (24 * 24) * 1 - (pos * 4 / 5 - 50 + 24),  24, 0, 48,  24 + (pos * 4 / 5 - 50 + 24),  24, true);
                    if(pos * 3 / 4 - 70 + 24 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 1,  24, pos * 3 / 4 - 70 + 24, 80,  24,  24, true);
                    else
                    if(pos * 3 / 4 - 70 + 24 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 1 - (pos * 3 / 4 - 70 + 24),  24, 0, 80,  24 + (pos * 3 / 4 - 70 + 24),  24, true);
                    if(pos * 5 / 6 - 60 + 24 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 1,  24, pos * 5 / 6 - 60 + 24, 106,  24,  24, true);
                    else
                    if(pos * 5 / 6 - 60 + 24 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 1 - (pos * 5 / 6 - 60 + 24),  24, 0, 106,  24 + (pos * 5 / 6 - 60) + 24,  24, true);
                } else
                {
                    // Above 316, the group comes back from the right at x = 496 - pos, which is
                    // 179 at pos 317 and -144 at 640. The tiles use 5/4, 4/3 and 6/5 of that x
                    // plus fixed offsets.
                    if(pos != 432 && pos != 440 && pos != 436 && pos != 444)
                    {
                        if(pos == 276)
                        	g.drawRGB(nameimg,  (64 * 64) * 1,  64, (176 - pos) + 320, 55,  64,  64, true);
                        else
                        if((176 - pos) + 320 >= 0)
                        	g.drawRGB(nameimg,  0,  64, (176 - pos) + 320, 55,  64,  64, true);
                        else
                        if((176 - pos) + 320 > -64)
                        	g.drawRGB(nameimg,  0 - ((176 - pos) + 320),  64, 0, 55,  64 + ((176 - pos) + 320),  64, true);
                    } else
                    {
                    	g.drawRGB(nameimg,  (64 * 64) * 2,  64, (176 - pos) + 320, 55,  64,  64, true);
                    }

                    if((176 - pos + 320) * 5 / 4 + 110 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 3,  24, (176 - pos + 320) * 5 / 4 + 110, 48,  24,  24, true);
                    else
                    if((176 - pos + 320) * 5 / 4 + 110 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 3 - ((176 - pos + 320) * 5 / 4 + 110),  24, 0, 48,  24 + ((176 - pos + 320) * 5 / 4 + 110),  24, true);
                    if((176 - pos + 320) * 4 / 3 + 130 >= 0)
                    	g.drawRGB(ZMS,  (24 * 24) * 3,  24, (176 - pos + 320) * 4 / 3 + 130, 80,  24,  24, true);
                    else
                    if((176 - pos + 320) * 4 / 3 + 130 > -24)
                    	g.drawRGB(ZMS,  (24 * 24) * 3 - ((176 - pos + 320) * 4 / 3 + 130),  24, 0, 80,  24 + ((176 - pos + 320) * 4 / 3 + 130),  24, true);
                    if((176 - pos + 320) * 6 / 5 + 120 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 3,  24, (176 - pos + 320) * 6 / 5 + 120, 106,  24,  24, true);
                    else
                    if((176 - pos + 320) * 6 / 5 + 120 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 3 - ((176 - pos + 320) * 6 / 5 + 120),  24, 0, 106,  24 + ((176 - pos + 320) * 6 / 5 + 120),  24, true);
                    if((176 - pos + 320) * 5 / 4 + 110 + 24 >= 0)
                    	g.drawRGB(ZMS,  (24 * 24) * 1,  24, (176 - pos + 320) * 5 / 4 + 110 + 24, 48,  24,  24, true);
                    else
                    if((176 - pos + 320) * 5 / 4 + 110 + 24 > -24)
                    	g.drawRGB(ZMS,  (24 * 24) * 1 - ((176 - pos + 320) * 5 / 4 + 110 + 24),  24, 0, 48,  24 + ((176 - pos + 320) * 5 / 4 + 110 + 24),  24, true);
                    if((176 - pos + 320) * 4 / 3 + 130 + 24 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 1,  24, (176 - pos + 320) * 4 / 3 + 130 + 24, 80,  24,  24, true);
                    else
                    if((176 - pos + 320) * 4 / 3 + 130 + 24 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 1 - ((176 - pos + 320) * 4 / 3 + 130 + 24),  24, 0, 80,  24 + ((176 - pos + 320) * 4 / 3 + 130 + 24),  24, true);
                    if((176 - pos + 320) * 6 / 5 + 120 + 24 >= 0)
                    	g.drawRGB(ZTF,  (24 * 24) * 1,  24, (176 - pos + 320) * 6 / 5 + 120 + 24, 106,  24,  24, true);
                    else
                    if((176 - pos + 320) * 6 / 5 + 120 + 24 > -24)
                    	g.drawRGB(ZTF,  (24 * 24) * 1 - ((176 - pos + 320) * 6 / 5 + 120 + 24),  24, 0, 106,  24 + (((176 - pos + 320) * 6 / 5 + 120) + 24),  24, true);
                }

                for(int k5 = 20; k5 < 24; k5++)
                    if(fallingItems[k5][1] > 0)
                    	g.drawRGB(burstSprite, 0, 24, fallingItems[k5][0] + offsetX, fallingItems[k5][1], 24, 24, true);
            } else
            if(stage == 6)
            {
                // Closing screen: the top band, small notes between y 1 and 126, then the face and
                // name, all over the band painted during setup. If lipidimg is null here, the
                // screen is only filled orange.
                if(lipidimg != null)
                {
                	g.drawRGB(lipidimg, 0, 176, 0, 0, 176, 51, true);
                    for(int k1 = 0; k1 < 20; k1++)
                        if(fallingItems[k1][1] < 127 && fallingItems[k1][1] > 0)
                        	g.drawRGB(noteSmall, 0, 9, fallingItems[k1][0] + offsetX, fallingItems[k1][1], 9, 9, true);

                    g.drawRGB(faceimg, 0, 138, 20, 18, 138, 106, true);
                    
                    g.drawRGB(nameimg, 0, 176, 0, 122, 176, 45, true);
                    
                } else
                {
                    g.setColor(0xff7708);
                    g.fillRect(0, 0, 176, 208);
                }
            }
            
            //Draws the large falling items
            if(stage == 2)
            {
            	for(int l5 = 0; l5 < 20; l5++)
                    if(fallingItems[l5][0] != -1 && fallingItems[l5][2] == 4)
                        g.drawRGB(noteLarge, 0, 12, fallingItems[l5][0] + offsetX, fallingItems[l5][1], 12, 12, true);            
            }

            // Draws the smallbar sprite on every frame except in stage 6, while keys are accepted
            // and a settings record exists.
            if(stage != 6 && interactive && !noSettingsFile)
            	g.drawRGB(smallbar, 0, 32, 143, 199, 32, 8, true);
        }
        if(!doubleBuffered)
        {
            // Anchor 20 is TOP | LEFT.
            gr.drawImage(backBuffer, 0, 0, 20);
        }
        ready = true;
        // Keys are accepted again after each paint, except on the title screen when pos is 246.
        if(screen != 0 || pos != 246)
            interactive = true;
        
		// paint schedules the next run(), keeping the loop alive. Once stop() is called, the chain
		// ends.
		if(!stopped)
			display.callSerially(this);

    }

	/**
	 * fallingItems slots 0..19 hold notes, and 20..23 hold the larger bursts placed by dropBurst. An x
	 * of -1 marks a free slot. Items move up by their speed and are freed once y drops below minY.
	 */
	private static void moveFallingItems(int minY)
    {
        for(int j2 = 0; j2 < 24; j2++)
            if(fallingItems[j2][0] != -1)
            {
            	// y falls by the speed in field 3. Freeing resets only x and y. Example: with minY
            	// -90, a note at y 2 with speed 4 is freed on its 24th step, at y -94.
            	fallingItems[j2][1] = fallingItems[j2][1] - fallingItems[j2][3];
                if(fallingItems[j2][1] < minY)
                {
                	fallingItems[j2][0] = -1;
                	fallingItems[j2][1] = -1;
                }
            }

    }

    private void loadTiles()
    {
		// Three walker sheets, "g", "b" and "r", are each cut into 24x24 frames at x 12, 36 and 60
		// on row 0. These go into spins, bounce and lowerS at offsets 0, 576 and 1152, filling
		// 1728 of 1752 entries.
		loadImage("g");
		spins = new int[1752];
        bounce = new int[1752];
        lowerS = new int[1752];
        int workbuffer[] = new int[576];
        for(int i = 0; i < 3; i++)
        {
            currentim.getRGB(workbuffer, 0, 24, 12 + 24 * i, 0, 24, 24);
            System.arraycopy(workbuffer, 0, spins, 576 * i, 576);
        }

        loadImage("b");
        for(int j = 0; j < 3; j++)
        {
            currentim.getRGB(workbuffer, 0, 24, 12 + 24 * j, 0, 24, 24);
            System.arraycopy(workbuffer, 0, bounce, 576 * j, 576);
        }
	
        loadImage("r");
        for(int k = 0; k < 3; k++)
        {
            currentim.getRGB(workbuffer, 0, 24, 12 + 24 * k, 0, 24, 24);
            System.arraycopy(workbuffer, 0, lowerS, 576 * k, 576);
        }
        
        
        // The key from lowerS is also used for bounce; spins is keyed by its own first pixel.
        int key = lowerS[0];
        applyColorKey(key, lowerS, 1752);
        applyColorKey(spins[0], spins, 1752);
        applyColorKey(key, bounce, 1752);
        
    }

    //Cosine in thousandths, looked up in a table of 4 degree steps
    private int cosine(int i)
    {
        // The table holds 23 entries at 4 degree steps, and i/4 maps 1..89 onto indexes 0..22. For
        // example, cosine(60) reads cosineTable[15] = 500, and cosine(135) returns -cosine(45) =
        // -cosineTable[11] = -719.
        if(i > 0 && i < 90)
            return cosineTable[i / 4];
        // Angles above 90 are folded with cos(x) = -cos(180 - x). From 180 up the fold
        // gives a negative angle, which the branch below mirrors. For example, 270 becomes
        // -cosine(-90) = -cosine(90) = 0.
        if(i > 90)
            return -cosine(180 - i);
        // Cosine is even, so negative angles are mirrored.
        if(i < 0)
            return cosine(-i);
        // 0 gives 1000. The only value left after the branches above is 90, which gives 0.
        if(i == 0)
            return 1000;
        else
            return 0;
    }

    
    /**
     * Sets up the canvas: it reads the settings record, allocates the item, particle and small
     * sprite arrays, starts the music and enters the title screen, which begins the frame loop
     * unless stopped.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        
        // Display for the MIDlet that Lifelimit.getInstance() returns.
        display = Display.getDisplay(Lifelimit.getInstance());
        needsInit = true;
        ready = false;
        interactive = false;
        noSettingsFile = true;
        RecordStore recordstore = null;
        try
        {
            // openRecordStore with createIfNecessary false throws when "GEN4" does not exist,
            // which lands in the catch with volume 30 and noSettingsFile left true. Otherwise the
            // first int of the first enumerated record becomes the volume.
            if((recordstore = RecordStore.openRecordStore("GEN4", false)) != null)
            {
                noSettingsFile = false;
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                byte record[] = recordenumeration.nextRecord();
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                volume = datainputstream.readInt();
                datainputstream.close();
            } else
            {
                volume = 30;
            }
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception e)
        {
            volume = 30;
        }
        try
        {
        	// After a normal close, recordstore is null, so this call throws and the empty catch
        	// absorbs it. It closes the store only when reading failed after the store was opened.
        	recordstore.closeRecordStore();
            
        }
        catch(Exception e) { }
        rand = new Random();
        // A back buffer the size of the canvas is made only when the platform does not
        // double-buffer.
        if(!isDoubleBuffered())
        {
            backBuffer = Image.createImage(getWidth(), getHeight());
            doubleBuffered = false;
        }
        // 24 item slots, 20 for notes and 4 for bursts, with four fields each. They are set to -1
        // on entering screen 1.
        fallingItems = new int[24][4];
        localx = new int[10];
        localy = new int[10];
        localtime = new int[10];
        localangle = new short[10];
        localspin = new int[10];
        particleSprite = new int[36];
        noteSmall = new int[81];
        noteLarge = new int[144];
        burstSprite = new int[576];
        
        instance = this;
        // Music starts before the title; playMusic does nothing when volume is 0.
        playMusic("/1.mid");
        enterScreen(-1, 0);
    }

	private static int getrandom(int l)
    {
        // For a non-negative draw the result falls in 0..l-1. For example, a draw of 17 with l = 5
        // gives 2.
        return Math.abs(rand.nextInt()) % l;
    }

	//The .ime resources are PNG files without the first four signature bytes
	private Image loadImage(String s)
    {
		try
        {
            // Reads the resource "/<s>.ime". The buffer is sized from available() plus 4 and
            // filled by one read starting at index 4, leaving slots 0..3 for the bytes set below.
            InputStream inputstream = getClass().getResourceAsStream("/" + s + ".ime");
            byte data[] = new byte[inputstream.available() + 4];
            inputstream.read(data, 4, data.length - 4);
            inputstream.close();
            data[0] = -119;
            data[1] = 80;
            data[2] = 78;
            data[3] = 71;
            // currentim changes only on success. On any exception the method returns null and
            // currentim keeps the previous image.
            currentim = Image.createImage(data, 0, data.length);
            return currentim;
        }
        catch(Exception e) { }
        return null;
    }

    public final void keyPressed(int keyCode)
    {
        
        
        // Key code -11 stops the music at any time, even while other keys are not accepted.
        if(keyCode == -11)
        {
            stopMusic();

            return;
        }
        // Other keys need interactive to be set and a settings record to exist.
        if(!interactive || noSettingsFile)
            return;
        if(keyCode == -7)
        {
            // Key -7 on the closing screen after 50 frames leaves for the menu, releasing the
            // sprite arrays as run does at frame 200. Anywhere else it jumps to stage 6. On the
            // title screen, run then enters screen 1 directly at the closing screen.
            if(screen != 0 && stage == 6)
            {
                if(frame > 50)
                {
                    interactive = false;
                    llbar = null;
                    rrbar = null;
                    
                    ZLS = null;
                    ZTF = null;
                    ZMS = null;
                    ZTT = null;
                    ZRS = null;
                    ZTO = null;
                    
                    spins = null;
                    lowerS = null;
                    bounce = null;
                    smallbar = null;
                    
                    faceimg = null;
                    lipidimg = null;
                    nameimg = null;
                    
                    display.setCurrent(new MenuScreen());
                }
            } else
            {
            	pos = 0;
            	frame = 0;
                stage = 6;
            }
            // interactive is cleared so that only one key counts per paint.
            interactive = false;
        }
    }

    public static Canvas getInstance()
    {
        return instance;
    }

	private static void clearFallingItems()
    {
        
		// Sets all four fields to -1, freeing every note and burst slot.
		for(int i = 0; i < 24; i++)
        {
			fallingItems[i][0] = -1;
			fallingItems[i][1] = -1;
			fallingItems[i][2] = -1;
			fallingItems[i][3] = -1;
        }

    }
    
    private static void sleep(int i)
    {
        // An interruption just ends the pause early.
        try
        {
            Thread.sleep(i);
        }
        catch(InterruptedException e) { }
    }

   
    public final void stopMusic()
    {
        // Any exception is ignored, including the one thrown when no player exists.
        try
        {
            player.stop();
            player.close();
            player = null;
        }
        catch(Exception e) { }
    }
    
    public final void setVolume(int level)
    {
        try
        {
        	// Looks the control up on the current player each time; with no player the call does
        	// nothing.
        	volumeControl = (VolumeControl)player.getControl("VolumeControl");
        	volumeControl.setLevel(level);
        }
        catch(Exception e) { }
    }
    
    private void playMusic(String s)
    {
        if(volume == 0)
        {
            return;
        }
        try
        {
            // Any previous player is stopped and closed first. The new one is created from the
            // resource as MIDI and realized so that its VolumeControl is available. It is then set
            // to loop 1000 times at the saved volume and started. A failure before start leaves it
            // silent.
            if(player != null)
            {
            	player.stop();
                player.close();
            }
            player = null;
            InputStream inputstream = getClass().getResourceAsStream(s);
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.realize();
            player.setLoopCount(1000);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.start();
        }
        catch(Exception e) { }
    }
    
}
