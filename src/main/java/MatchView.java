/*
 * Drives the match display on a 240x320 canvas, upright or in two rotated landscape modes.
 * loadStage loads art in numbered steps. updateCamera runs once per tick: it eases the camera
 * toward a target chosen from PlayerState phases, projects players, shadows, ball, nets, flags and
 * pointer anchors into markerPos, and sorts the visible ones into depth buckets. renderFrame
 * redraws only the newly exposed tiles of a wrapping pitch buffer, draws sprites bucket by bucket
 * and overlays the HUD and panels. While recording, drawn sprites go into a 2880-short ring that
 * replay mode plays back. All state is static, so updateCamera must come before renderFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MatchView
{
    /**
     * Height used for clipping and for vertical camera centring; loadStage sets it to screenH on
     * every call.
     */
    private static int clipHeight;
    /**
     * Incremented once at the end of each renderFrame. It drives pointer blinking, the replay icon
     * blink and the goal banner wave, and when weather is 0 it limits skid marks to every other
     * frame.
     */
    private static int frameCounter;
    /**
     * Raised by loadStage and by camera mode 5 once the camera settles; cleared when mode 5
     * starts.
     */
    public static boolean needsRedraw;
    /**
     * Top-left of the view in projected pixels. updateCamera clamps cameraX to 0..2224-screenW and
     * cameraY to -256..mapHeight*16-clipHeight, and every world draw subtracts these values.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * In replay, set from the frame marker's first word and later reused as the shadow frame of a
     * replayed player.
     */
    private static int replayFieldA;
    /**
     * Record type of the replay record being drawn, taken from bits 9-15 of its first word.
     */
    private static int replayEvent;
    /**
     * Scratch frame number: the ball spin frame, or the frame of a replayed player or ball.
     */
    private static int playerFrame;
    private static Image ballImage;
    /**
     * Ball world position seen by the previous updateCamera, used to measure how far the ball has
     * rolled since then.
     */
    private static int ballX;
    private static int ballY;
    private static Image tunnelImage;
    /**
     * Pitch marking polylines as flat x,y lists in projected pixels, aliased from PitchData by
     * initPitchLines.
     */
    private static int pitchLineA[];
    private static int pitchLineB[];
    private static int pitchLineC[];
    private static int pitchLineD[];
    private static int pitchLineE[];
    /**
     * Outline polyline, drawn in its own colour before the markings.
     */
    private static int pitchOutline[];
    /**
     * For each arc, the width and height as two ints. arcCentres holds the matching centre x,y,
     * and arcAngles holds start and sweep in degrees for drawArc and fillArc.
     */
    private static int arcSizes[];
    private static int arcCentres[];
    private static int arcAngles[];
    /**
     * Four ints reused for the two endpoints of the replay offside line.
     */
    private static int arcScratch[];
    /**
     * World y of the red line drawn across the pitch in replay phase 524288.
     */
    public static int markerY;
    private static Sprite mudLeftSprite;
    private static Sprite mudRightSprite;
    /**
     * Projected anchor points of the three mud patches, filled by loadMudSprites.
     */
    private static int mudPositions[][];
    private static Sprite skidmarkSprite;
    /**
     * Ring of four-int records: x, y, transform and frame. clearSkidmarks marks all 64 records
     * free by setting x to -1. addSkidmark cycles through the first 16 records only, because
     * skidmarkNext wraps at 64.
     */
    private static int skidmarkSlots[];
    /**
     * Half the skid sprite width, used as the off-screen margin when culling.
     */
    private static int skidmarkHalfWidth;
    /**
     * Index into skidmarkSlots of the next record to write, a multiple of 4 below 64.
     */
    private static int skidmarkNext;
    /**
     * Palette for marks at or above row 96; skidmarkSideA serves the marks below it. loadStage
     * swaps the two when weather is 0.
     */
    private static int skidmarkSideB;
    private static int skidmarkSideA;
    private static Sprite crowdFlagSprite;
    /**
     * Per crowd flag: x (a tile column times 16), height above the top of the world, animation
     * frame 0-7, and a random 0 or 1.
     */
    private static int crowdFlagPos[][];
    private static Sprite crosshairSprite;
    /**
     * Modes 1 and 2 are landscape and are drawn rotated onto the 240x320 canvas. Mode 1 maps a
     * point (x, y) to (240 - y, x) and mode 2 maps it to (y, 320 - x). Any other value means
     * upright.
     */
    public static int screenMode;
    /**
     * Logical screen size: 320x240 in modes 1 and 2, 240x320 otherwise.
     */
    public static int screenW;
    public static int screenH;
    private static Sprite cornerFlagSprite;
    private static int cornerFlagW;
    private static int cornerFlagH;
    private static Sprite cornerShadowSprite;
    /**
     * Projected positions of the four corner flags, fixed once in stage 4.
     */
    private static int cornerPos[][];
    private static Sprite adboardSprite;
    /**
     * Wrapping tile buffer of 256x336 (336x256 in landscape), one tile wider and taller than the
     * view. renderFrame redraws only the tiles the camera newly exposes and blits the buffer with
     * wrap-around.
     */
    private static Image pitchImage;
    private static Graphics pitchGraphics;
    /**
     * Camera at the last render, with y offset by 256. loadPitchTextures sets both to the largest
     * int so that the first frame redraws every column.
     */
    private static int lastCamX;
    private static int lastCamY;
    private static Image pitchTileImage;
    /**
     * Overlay tile per cell of a 139-column grid, covering the first 2224 cells (16 rows). The
     * value >> 4 selects the atlas column and the value % 16 selects the atlas row.
     */
    private static short pitchTileIndex[];
    private static Sprite pitchSheet;
    /**
     * Eight x,y offsets into the grass image: pairs 0-3 serve sloped stripes and pairs 4-7 (index
     * + 8) serve flat tiles.
     */
    private static byte tileOffsets[];
    /**
     * Index of the grass image used for map rows 0-5; grassRowB serves all later rows. The two
     * swap when weather is 0.
     */
    private static int grassRowA;
    private static int grassRowB;
    /**
     * Tile map: bytes 2 and 3 give width and height in tiles, followed from byte 4 by one 4-byte
     * record per tile, which drawPitchTile decodes.
     */
    private static byte pitchMap[];
    private static int mapWidth;
    private static int mapHeight;
    private static Image standShadowImage;
    /**
     * Four crowd colours, two per team, copied from MenuScreen.kitColours in loadPitchTextures.
     * loadCrowdFlag later overwrites the first two with the second pair.
     */
    private static int crowdColors[];
    /**
     * World x,y of the four goal posts, two at y 0 and two at y 32015. Each tick they are
     * projected into markers 49-52.
     */
    private static int netPoints[][] = {
        {
            7447, 0
        }, {
            9495, 0
        }, {
            7447, 32015
        }, {
            9495, 32015
        }
    };
    private static Sprite netShadowSprite;
    private static Sprite netSprite;
    private static int netW;
    private static int netH;
    /**
     * Projected x,y per net frame, indexed by goal << 1.
     */
    private static int netPositions[];
    private static Sprite netWobbleLeft;
    private static Sprite netWobbleRight;
    /**
     * Index into netWobbleFrames[goalSide], pre-incremented each update while netWobbling. It is
     * set to -1 when a wobble ends, so the next increment gives 0.
     */
    private static int netAnimFrame;
    /**
     * Frame sequence per goalSide. netWobbleDelays holds the matching lengths, so netAnimFrame
     * stays inside the sequence until the wobble ends.
     */
    private static int netWobbleFrames[][];
    private static int netWobbleDelays[];
    public static int goalSide;
    public static boolean netWobbling;
    /**
     * Horizontal look-ahead offsets for camera mode 1, set in stage 6 to screenW/3, /10 and /6
     * (80, 24 and 40 px on a 240-wide screen).
     */
    private static int camFastSpeed;
    private static int camSideSpeed;
    private static int camMidSpeed;
    /**
     * When true, the camera moves at most camLagShift pixels per tick; when false, at most
     * camLagShift * 16.
     */
    private static boolean camInstant;
    /**
     * Reset to 7 at the start of every update; some camera modes lower it for that tick.
     */
    private static int camLagShift;
    /**
     * Camera modes: 0 follows the ball; 1 follows ball or receiver with look-ahead; 2 follows
     * camTarget; 3 holds a point set on entry; 5 and 7 are scripted pans; 6 follows the aim
     * target; 8 follows camTarget shifted 768 in world x.
     */
    private static int camMode;
    /**
     * Entity array, with x at [0] and y at [1], followed in modes 2 and 8.
     */
    private static int camTarget[];
    private static int camTargetX;
    private static int camTargetY;
    /**
     * Mode 7 sweep state: -1 on entry, then 1 while heading to y 32015 and 0 while heading to y 0.
     */
    private static int camKickState;
    /**
     * When set, the world target is limited to x 2560..15662 and y 0..32015 before projection.
     */
    private static boolean camClamp;
    /**
     * When set, cameraY centres on camTargetX taken as a screen value instead of on the projected
     * target; camSnapY does the same for cameraX with camTargetY. Both are reset to false on every
     * update.
     */
    private static boolean camSnapX;
    private static boolean camSnapY;
    /**
     * The next update places the camera on its target without easing, then clears this flag.
     */
    private static boolean camJump;
    /**
     * Eased camera position carried from one update to the next.
     */
    private static int camPosX;
    private static int camPosY;
    /**
     * Output of projectWorld, overwritten by every call and also reused as scratch by the pointer
     * code, so read it straight after each call.
     */
    public static int projected[] = new int[2];
    /**
     * Weather 0 and weather above 0 select different palettes for grass, mud, skid marks, kit
     * layers and pitch lines; rain falls only when weather is above 0.
     */
    public static int weather;
    /**
     * Heads of the 100 rain streaks. rainLayer gives each streak a layer 0-2, and the layer sets
     * its speed, streak length and parallax.
     */
    private static int rainX[];
    private static int rainY[];
    private static int rainLayer[];
    private static int rainStepX[];
    private static int rainStepY[];
    /**
     * Rain colours per height band (3) and per streak segment (4).
     */
    private static int rainPalette[][];
    /**
     * cameraX at the last rain draw, used for the parallax shift.
     */
    private static int rainCamX;
    /**
     * Rain moves |replayDir| steps per update, downward when the value is positive. The replay
     * controls set it to 0, 1, or plus or minus the step count.
     */
    private static int replayDir;
    private static Sprite skillBarSprite;
    private static Sprite skillFillSprite;
    private static Sprite pointerSprite;
    /**
     * Screen x,y of the three pointer anchors (controlled player, pass target, run target), copied
     * from markers 46-48 during the sprite pass.
     */
    private static short nameSlotPos[];
    /**
     * Blink toggle per pointer slot.
     */
    private static boolean subFlags[];
    private static Sprite penaltiesSprite;
    /**
     * Clock text for the scoreboard and the replay bar, also reused for the shootout score;
     * scoreDigitsB holds two goal digits.
     */
    private static TextBuffer scoreDigitsA;
    private static TextBuffer scoreDigitsB;
    private static Sprite scoreIcon;
    private static Sprite nameBarSprite;
    private static Sprite mcardSprite;
    /**
     * Distance from the name bar's right edge to the next card icon, growing leftward as icons are
     * added.
     */
    private static int cardOffset;
    /**
     * HUD rows: nameBarY sits 9 px above the bottom, the name text one row below it and the
     * stamina bar 15 rows below it.
     */
    private static int scoreBarY;
    private static int nameBarY;
    private static int scoreTextY;
    private static int nameTextY;
    private static int staminaBarY;
    private static Sprite goalBannerSprite;
    /**
     * Vertical offset added to the screen centre for the banner, set to -30% of screenH.
     */
    private static int bannerY;
    private static int bannerLen;
    /**
     * Glyph alphabet of goal.spr in frame order; a character's position in this array is its
     * frame.
     */
    private static char bannerChars[];
    /**
     * Frame for each banner character.
     */
    private static int bannerGlyphs[];
    /**
     * Left x that centres the banner on screen.
     */
    private static int bannerX;
    /**
     * Four ints per particle for 300 particles: x and y in 8.8 fixed point, then x and y velocity.
     */
    private static int particleData[];
    /**
     * Age of each particle, -1 when the slot is free; a particle is freed when its age reaches 20.
     */
    private static byte particleLife[];
    /**
     * When true the particle is drawn as 2x2 pixels instead of 1x1.
     */
    private static boolean particleFlip[];
    private static Sprite formationSprites[];
    /**
     * Lineup grid cell size; set together with lineupHeight by layoutLineup and stage 2.
     */
    private static int lineupCellW;
    private static int lineupCellH;
    private static int lineupHeight;
    /**
     * Per team and slot: x, y, and the name index taken from player[54].
     */
    private static int lineupPos[][][];
    /**
     * Number of players per formation line, counted from player[40].
     */
    private static int lineupCounts[][];
    public static boolean replayActive;
    /**
     * Ring of 2880 shorts in four-short records. A first word of -32768 marks a frame and is
     * followed by camera x, camera y and minutes << 8 | seconds. Other records hold a type in bits
     * 9-15 plus screen data. Allocated once in stage 2 and kept by releaseSprites.
     */
    private static short replayBuffer[];
    /**
     * Oldest and newest frame markers (replayStart and replayEnd), found by setReplayMode.
     */
    private static int replayStart;
    private static int replayEnd;
    /**
     * Write position while recording; in replay, the frame marker to show next.
     */
    private static int replayWrite;
    /**
     * Switched on and off in updateCamera according to the match phase; the sprite pass appends
     * records only while it is on.
     */
    private static boolean recordingOn;
    private static Sprite replayIcons;
    private static Sprite replayButtons;
    /**
     * Selects the play button frame; when false, renderFrame moves replayWrite on to the next
     * frame.
     */
    public static boolean replayPlaying;
    /**
     * Set during a tick that rewinds or skips, to light the matching button frame.
     */
    private static boolean replayPauseFlag;
    private static boolean replaySkipFlag;
    /**
     * Frames moved per rewind or forward press, from 1 to 3, growing while a key is held.
     */
    private static int replayStep;
    private static int replayTimer;
    /**
     * Alias of replayBuffer used for reading.
     */
    private static short replayReadBuf[];
    /**
     * Read position in the replay ring, always a multiple of 4.
     */
    private static int replayRead;
    /**
     * Team bit and player index of the ball owner from the last replayed ball record, -1 until one
     * is read; they select the name shown in replay.
     */
    private static int replayLastSlot = -1;
    private static int replayLastShot = -1;
    /**
     * Clock minutes and seconds read from the current replay frame marker, or -1 when there is no
     * buffer.
     */
    private static int replayScoreA = 0;
    private static int replayScoreB = 0;
    /**
     * Rewind and forward requests; the replay controls clear a request when they act on it.
     */
    public static boolean rewindRequest;
    public static boolean forwardRequest;
    public static boolean rewindPending;
    public static boolean forwardPending;
    /**
     * Ball overlay per sprite group, drawn over a player who has the ball.
     */
    private static Sprite ballSprites[];
    /**
     * Per sprite group and layer 0-3; group 2 loads the goalkeeper_ files. Each layer is loaded
     * with several palettes, and the palette index passed when drawing selects one.
     */
    private static Sprite kitSprites[][];
    /**
     * Leg sprites: [0] uses kit palettes and [1] skin palettes, both indexed through animLookup.
     */
    private static Sprite legSprites[];
    /**
     * Size of frame 0 of group 2's first layer, used as the culling margin for players.
     */
    public static int playerSpriteW;
    public static int playerSpriteH;
    /**
     * Seven bytes per animation: [0] direction mask, [1] sprite group, [2] 1 to loop, [5] ticks
     * per frame, [6] frame count. [3] is rewritten from [4] after loading.
     */
    public static byte animTable[][];
    /**
     * Sprite frame per animation, direction 0-7 and frame; null for directions missing from the
     * mask.
     */
    public static short animFrames[][][];
    /**
     * Leg frame per group and sprite frame; a value equal to the array length means no legs.
     */
    private static short animLookup[][];
    private static Sprite shadowSprite;
    private static int kitColorsA[];
    private static int kitColorsB[];
    /**
     * Five colours per row; stage 0 reads rows 0 and 1 for the first two palette blocks of each
     * kit layer.
     */
    public static int kitSlots[][] = new int[3][5];
    /**
     * Panel transition: 0 a line grows in, 1 the panel opens, 2 shown (may scroll), 3 the panel
     * closes, 4 the line leaves, 5 idle.
     */
    public static int panelPhase;
    private static Image stippleImage;
    /**
     * Panel rectangle, copied from MenuScreen.panelRect at the start of phase 0.
     */
    private static int transitionY;
    private static int transitionW;
    private static int transitionH;
    /**
     * Visible band of the panel this frame, used as the clip by drawPanelWipe and drawManagerIcon.
     */
    public static int wipeTop;
    public static int wipeHeight;
    /**
     * Ticks spent in the current panelPhase; set to -1 by setPanelPhase.
     */
    private static int phaseTimer;
    /**
     * Ticks to hold phase 2, or a negative value that lets setPanelPhase switch from any phase.
     */
    private static int phaseDelay;
    /**
     * Hint state set by showCommentary: message base, variant, kind, and a countdown that starts
     * at 30 updates.
     */
    private static boolean hintActive;
    private static int hintVariant;
    private static int hintMessageId;
    private static int hintTimer;
    private static int hintKind;
    /**
     * 64 pieces of four ints each: x, y, RGB colour and a size phase 0-5.
     */
    private static int confettiData[];
    private static int confettiTicks;
    /**
     * 256 per visible piece. After 45 ticks it drops by 160 per tick, so all 64 pieces (16384)
     * fade out within about 103 more ticks.
     */
    private static int confettiLife;
    private static int confettiCount;
    private static boolean confettiOn;
    private static boolean confettiEnabled = true;
    private static Sprite managerSprite;
    /**
     * Manager animation 0-5; it indexes managerFrameRate and a pair of entries in managerFrameMap.
     */
    private static int managerAnimIdx;
    private static final int managerFrameMap[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11
    };
    /**
     * Counts up to twice the current frame rate, so managerTick / rate is always 0 or 1.
     */
    private static int managerTick;
    private static int managerFrameRate[];
    /**
     * Message offset used by showManagerReaction kinds 8 and 9.
     */
    public static int pendingSlot;
    private static int messageBase;
    private static int messageSub;
    /**
     * Screen position per marker id: 0-21 players (team * 11 + index); 22-43 their ground points
     * when airborne; 44 ball on the ground; 45 ball at height; 46-48 pointer anchors; 49-52 net
     * posts; 53 linesman; 54-57 corner flags.
     */
    private static int markerPos[][];
    /**
     * Per visible marker: kind, team, player index and marker id. Kinds are 0 player, 1 airborne
     * shadow, 2 ball shadow, 3 ball, 4-6 pointers, 7-10 nets, 12 linesman, 13-16 corner flags.
     */
    private static int markerInfo[][];
    private static int markerCount;
    /**
     * One bucket per two screen rows plus 20 extra, each holding a markerInfo index or -1; stage 0
     * sizes it to 180 for a 320-high screen.
     */
    private static byte markerSlot[];
    private static int markerSlotCount;
    /**
     * Per marker id, a depth value worked out from its screen y.
     */
    private static int markerDepth[];
    /**
     * Per player, whether this frame drew an airborne shadow, so that the ground shadow pass skips
     * that player.
     */
    private static boolean markerHit[][];

    /**
     * Aliases the PitchData line, arc and net tables rather than copying them. It must run before
     * renderFrame, which reads these tables every frame.
     */
    public static void initPitchLines()
    {
        netPositions = PitchData.netPositions;
        pitchLineA = PitchData.lineA;
        pitchLineB = PitchData.lineB;
        pitchLineC = PitchData.lineC;
        pitchLineD = PitchData.lineD;
        pitchLineE = PitchData.lineE;
        pitchOutline = PitchData.outline;
        arcSizes = PitchData.arcSizes;
        arcCentres = PitchData.arcCentres;
        arcAngles = PitchData.arcAngles;
        arcScratch = new int[4];
    }

    /**
     * Loads one step of the match assets, stages 0 to 6, so callers can spread loading over
     * several calls. Every call first resets screenW and screenH from screenMode. The first switch
     * loads HUD art for stages 0-2 and ignores any failure. The second switch loads scene art, and
     * a failure there sets GameCanvas.errorCode to 1. Stage 1 must run before stage 4, because
     * loadCrowdFlag reads the crowdColors that loadPitchTextures fills. updateCamera needs stages
     * 0, 2, 3, 4 and 6.
     */
    public static void loadStage(int stage)
    {
        try
        {
            if(screenMode != 1 && screenMode != 2)
            {
                screenW = 240;
                screenH = 320;
            } else
            {
                screenW = 320;
                screenH = 240;
            }
            // clipHeight follows screenH, so camera centring and sprite clipping use the full
            // height.
            clipHeight = screenH;
            needsRedraw = true;
            try
            {
                switch(stage)
                {
                case 0:
                {
                    byte palData[];
                    // Palette files store the palette size in bytes, little-endian, at bytes 4-5,
                    // with palettes starting at byte 8. (length - 8) / size palettes follow, each
                    // of size / 3 colours, and pointers are drawn with a palette index.
                    int palSize = (palData = ResourceStore.readFile("/pointers_newpal.bin"))[4] & 0xff | (palData[5] & 0xff) << 8;
                    int frames = (palData.length - 8) / palSize;
                    pointerSprite = Sprite.load("/pointers_new.spr", palData, 8, palSize / 3, frames, true);
                    nameSlotPos = new short[6];
                    subFlags = new boolean[3];
                    scoreBarY = 9;
                    scoreTextY = 9;
                    (scoreDigitsA = new TextBuffer(6, 1)).append(" 00:00");
                    // scoreDigitsA starts from the " 00:00" template: minutes in cells 0-2, a
                    // colon at 3 and seconds at 4-5. renderFrame overwrites only the digits.
                    scoreDigitsB = new TextBuffer(2, 1);
                    mcardSprite = Sprite.load("/mcards.spr");
                    scoreIcon = Sprite.load("/score.png");
                    nameBarSprite = Sprite.load("/plrname.png");
                    // Places the bar 9 px above the bottom edge; for a 30 px bar on a 320-high
                    // screen that is 320 - 30 - 9 = 281, with the text one row lower.
                    nameTextY = (nameBarY = screenH - nameBarSprite.height(0) - 9) + 1;
                    staminaBarY = nameBarY + 15;
                    goalBannerSprite = Sprite.load("/goal.spr");
                    bannerChars = new char[] {
                        'G', 'O', 'A', 'L', '!', 'B', 'U', 'T', 'E', 'R', 
                        '\241', ' '
                    };
                    TextBuffer bannerText;
                    // Fetches message 16 of text table 344, and its length sizes bannerGlyphs.
                    // renderFrame leaves message 16 out of its centre-screen messages because this
                    // banner spells it.
                    bannerGlyphs = new int[bannerLen = MenuScreen.getText(bannerText = new TextBuffer(), 344, 16)];
                    bannerX = 0;
                    for(int glyphIdx = 0; glyphIdx < bannerLen; glyphIdx++)
                    {
                        short glyph;
                        // Characters above 127 go through FontRenderer.mapChar when any of the low
                        // seven flag bits are set, so that they can match bannerChars.
                        char ch = (glyph = bannerText.charAt(glyphIdx)) > 127 && (bannerText.flags & 0x7f) != 0 ? (char)FontRenderer.mapChar(glyph) : (char)glyph;
                        int charIdx;
                        // Every character must appear in bannerChars. Otherwise the search runs
                        // off the end of the array and the catch below ends this part of the
                        // stage.
                        for(charIdx = 0; ch != bannerChars[charIdx]; charIdx++) { }
                        bannerGlyphs[glyphIdx] = charIdx;
                    }

                    // Centres the banner, whose glyphs are drawn centre-anchored: with advance =
                    // 1.2 × glyph width, bannerX = (screenW - (len - 1) × advance) / 2. For a 20
                    // px glyph and 5 letters on 240 px that is (240 - 96) / 2 = 72.
                    bannerX = screenW - (bannerLen - 1) * goalBannerSprite.width(0) * 1200 / 1000 >> 1;
                    // Lifts the banner above the centre by 30% of screenH, which is -96 on a
                    // 320-high screen.
                    bannerY = -(screenH * 300 / 1000);
                    break;
                }

                case 1:
                    penaltiesSprite = Sprite.load("/penalties.spr");
                    stippleImage = ResourceStore.loadImage("/stippleblock.png");
                    // Starts the panel idle (phase 5).
                    panelPhase = 5;
                    crosshairSprite = Sprite.load("/crosshair.spr");
                    break;

                case 2:
                {
                    skillBarSprite = Sprite.load("/skill_bar.spr");
                    skillFillSprite = Sprite.load("/microgamegreen.png");
                    lineupHeight = 163;
                    // In landscape the lineup panel shrinks to 86%, from 163 to 140.
                    if(screenMode == 1 || screenMode == 2)
                        lineupHeight = lineupHeight * 86 / 100;
                    formationSprites = new Sprite[2];
                    int colours[] = new int[10];
                    for(int team = 0; team < 2; team++)
                    {
                        // Each team's formation palette uses its first kit colour for slots 0 and
                        // 1 and its second for slot 2.
                        colours[0] = MenuScreen.kitColours[team << 1];
                        colours[1] = MenuScreen.kitColours[team << 1];
                        colours[2] = MenuScreen.kitColours[(team << 1) + 1];
                        byte palette[] = buildKitPalette(colours);
                        formationSprites[team] = Sprite.load("/formation.spr", palette, 0, 10, 1, false);
                    }

                    lineupPos = new int[2][11][3];
                    lineupCounts = new int[2][6];
                    // layoutLineup needs formationSprites and the freshly zeroed lineupCounts, so
                    // it runs after both are created.
                    layoutLineup(0);
                    layoutLineup(1);
                    particleData = new int[1200];
                    particleLife = new byte[300];
                    particleFlip = new boolean[300];
                    // -1 marks every particle slot free.
                    for(int i = 0; i < 300; i++)
                        particleLife[i] = -1;

                    break;
                }

                default:
                    break;
                }
            }
            catch(Exception _ex) { }
            switch(stage)
            {
            case 0:
            {
                // Fixed colour sets. In the layer steps below, slots 5 and 6 take kitColorsA
                // entries and slot 9 takes the kitColorsB ones.
                kitColorsA = new int[] {
                    16766881, 9002575, 12884600, 10859450
                };
                kitColorsB = new int[] {
                    15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600
                };
                // Palettes are built 93 bytes (31 colours) at a time by buildKitPalette and packed
                // into palette in 93-byte blocks. The count argument of each Sprite.load says how
                // many blocks that layer takes, and the palette index passed when drawing picks a
                // block.
                kitSprites = new Sprite[3][4];
                legSprites = new Sprite[2];
                int colours[];
                (colours = new int[10])[7] = 0;
                colours[8] = 3755075;
                colours[0] = kitSlots[1][0];
                colours[1] = kitSlots[1][1];
                colours[2] = kitSlots[1][2];
                colours[3] = kitSlots[1][3];
                colours[4] = kitSlots[1][4];
                String prefix = "/fifa09_xlarge_";
                // 651 bytes hold seven 93-byte blocks, the most that any layer loads.
                byte palette[] = new byte[651];
                colours[0] = kitSlots[0][0];
                colours[1] = kitSlots[0][1];
                colours[2] = kitSlots[0][2];
                colours[3] = kitSlots[0][3];
                colours[4] = kitSlots[0][4];
                // Block 0 comes from kitSlots row 0, block 1 from row 1, and block 2 from every
                // kit slot set to kitColorsA[3].
                byte homePal[] = buildKitPalette(colours);
                colours[0] = kitSlots[1][0];
                colours[1] = kitSlots[1][1];
                colours[2] = kitSlots[1][2];
                colours[3] = kitSlots[1][3];
                colours[4] = kitSlots[1][4];
                byte awayPal[] = buildKitPalette(colours);
                colours[0] = kitColorsA[3];
                colours[1] = kitColorsA[3];
                colours[2] = kitColorsA[3];
                colours[3] = kitColorsA[3];
                colours[4] = kitColorsA[3];
                byte keeperPal[] = buildKitPalette(colours);
                System.arraycopy(homePal, 0, palette, 0, 93);
                System.arraycopy(awayPal, 0, palette, 93, 93);
                System.arraycopy(keeperPal, 0, palette, 186, 93);
                // Layer 0: the group 2 file gets only the block-2 palette, group 1 gets blocks 0-1
                // and group 0 gets blocks 0-2.
                kitSprites[2][0] = Sprite.load(prefix + "goalkeeper_pg00.spr", keeperPal, 0, 31, 1, false);
                kitSprites[1][0] = Sprite.load(prefix + "outfield_pg00.spr", palette, 0, 31, 2, false);
                kitSprites[0][0] = Sprite.load(prefix + "default_group_pg00.spr", palette, 0, 31, 3, false);
                legSprites[0] = Sprite.load("/legs.spr", palette, 0, 31, 3, false);
                byte shortsPalA[];
                byte shortsPalB[];
                // When weather is 0, block 186 is rewritten for the pg01 loads. Otherwise it
                // keeps the keeper palette from the pg00 step.
                if(weather > 0)
                {
                    // colours still holds kitColorsA[3] in slots 0-4 from the block-2 step. Each
                    // later step changes one slot and keeps the rest, so later palettes keep slot
                    // 5 as kitColorsA[3] and slot 6 as kitColorsA[2].
                    colours[5] = kitSlots[0][3];
                    shortsPalA = buildKitPalette(colours);
                    colours[5] = kitSlots[1][3];
                    shortsPalB = buildKitPalette(colours);
                } else
                {
                    colours[5] = kitColorsA[0];
                    shortsPalA = buildKitPalette(colours);
                    colours[5] = kitColorsA[1];
                    shortsPalB = buildKitPalette(colours);
                    colours[5] = kitColorsA[2];
                    System.arraycopy(buildKitPalette(colours), 0, palette, 186, 93);
                }
                // Layer 1 block 3 takes kitColorsA[3] in slot 5. Blocks 0 and 1 are then
                // overwritten with the two slot-5 variants chosen above.
                colours[5] = kitColorsA[3];
                byte shortsPalC[];
                System.arraycopy(shortsPalC = buildKitPalette(colours), 0, palette, 279, 93);
                System.arraycopy(shortsPalA, 0, palette, 0, 93);
                System.arraycopy(shortsPalB, 0, palette, 93, 93);
                // Layer 1: group 2 gets only the block-3 palette, group 1 gets blocks 0-2 and
                // group 0 gets blocks 0-3.
                kitSprites[2][1] = Sprite.load(prefix + "goalkeeper_pg01.spr", shortsPalC, 0, 31, 1, false);
                kitSprites[1][1] = Sprite.load(prefix + "outfield_pg01.spr", palette, 0, 31, 3, false);
                kitSprites[0][1] = Sprite.load(prefix + "default_group_pg01.spr", palette, 0, 31, 4, false);
                // Layer 2 varies slot 6 (six shades per colour) over kitColorsA[0..2]; legskin.spr
                // shares these three blocks.
                colours[6] = kitColorsA[0];
                byte skinPalA[] = buildKitPalette(colours);
                colours[6] = kitColorsA[1];
                byte skinPalB[] = buildKitPalette(colours);
                colours[6] = kitColorsA[2];
                byte skinPalC[] = buildKitPalette(colours);
                System.arraycopy(skinPalA, 0, palette, 0, 93);
                System.arraycopy(skinPalB, 0, palette, 93, 93);
                System.arraycopy(skinPalC, 0, palette, 186, 93);
                kitSprites[2][2] = Sprite.load(prefix + "goalkeeper_pg02.spr", palette, 0, 31, 3, false);
                kitSprites[1][2] = Sprite.load(prefix + "outfield_pg02.spr", palette, 0, 31, 3, false);
                kitSprites[0][2] = Sprite.load(prefix + "default_group_pg02.spr", palette, 0, 31, 3, false);
                legSprites[1] = Sprite.load("/legskin.spr", palette, 0, 31, 3, false);
                // Layer 3 varies slot 9 over the seven kitColorsB entries, filling all seven
                // blocks.
                colours[9] = kitColorsB[0];
                byte hairPal0[] = buildKitPalette(colours);
                colours[9] = kitColorsB[1];
                byte hairPal1[] = buildKitPalette(colours);
                colours[9] = kitColorsB[2];
                byte hairPal2[] = buildKitPalette(colours);
                colours[9] = kitColorsB[3];
                byte hairPal3[] = buildKitPalette(colours);
                colours[9] = kitColorsB[4];
                byte hairPal4[] = buildKitPalette(colours);
                colours[9] = kitColorsB[5];
                byte hairPal5[] = buildKitPalette(colours);
                colours[9] = kitColorsB[6];
                byte hairPal6[] = buildKitPalette(colours);
                System.arraycopy(hairPal0, 0, palette, 0, 93);
                System.arraycopy(hairPal1, 0, palette, 93, 93);
                System.arraycopy(hairPal2, 0, palette, 186, 93);
                System.arraycopy(hairPal3, 0, palette, 279, 93);
                System.arraycopy(hairPal4, 0, palette, 372, 93);
                System.arraycopy(hairPal5, 0, palette, 465, 93);
                System.arraycopy(hairPal6, 0, palette, 558, 93);
                kitSprites[2][3] = Sprite.load(prefix + "goalkeeper_pg03.spr", palette, 0, 31, 7, false);
                kitSprites[1][3] = Sprite.load(prefix + "outfield_pg03.spr", palette, 0, 31, 7, false);
                kitSprites[0][3] = Sprite.load(prefix + "default_group_pg03.spr", palette, 0, 31, 7, false);
                (animLookup = new short[3][])[2] = ResourceStore.readShorts(prefix + "goalkeeper_lookup");
                // The leg-frame lookups for each group are read with the same prefix as the kit
                // layers.
                animLookup[1] = ResourceStore.readShorts(prefix + "outfield_lookup");
                animLookup[0] = ResourceStore.readShorts(prefix + "default_group_lookup");
                // The player sprite size, taken from group 2's first layer, serves as the culling
                // margin in updateCamera.
                playerSpriteW = kitSprites[2][0].width(0);
                playerSpriteH = kitSprites[2][0].height(0);
                shadowSprite = Sprite.load("/shadows.spr");
                markerPos = new int[58][2];
                markerInfo = new int[58][4];
                // ((screenH + 1) & ~1) + 40, halved, gives 180 buckets for 320 and 140 for 240.
                // The extra 20 buckets hold the pointer anchors, whose keys are screenH + 37 to +
                // 39.
                markerSlot = new byte[markerSlotCount = (screenH + 1 & ~1) + 40 >> 1];
                markerDepth = new int[58];
                markerHit = new boolean[2][11];
                return;
            }

            case 1:
                loadPitchTextures();
                return;

            case 2:
                netShadowSprite = Sprite.load("/net_shad_multibox_new.spr");
                netW = (netSprite = Sprite.load("/net.spr")).width(0);
                netH = netSprite.height(0);
                netWobbleLeft = Sprite.load("/net_wobble_l.spr");
                netWobbleRight = Sprite.load("/net_wobble_r.spr");
                netWobbling = false;
                // Wobble frame sequences of length 1, 3 and 5 per goalSide, matching the delays
                // below.
                netWobbleFrames = new int[][] {
                    new int[] {
                        0
                    }, new int[] {
                        0, 1, 0
                    }, new int[] {
                        0, 1, 2, 1, 0
                    }
                };
                netWobbleDelays = new int[] {
                    1, 3, 5
                };
                ballImage = ResourceStore.loadImage("/ball.png");
                (ballSprites = new Sprite[3])[2] = Sprite.load("/ball_goalkeeper.spr");
                ballSprites[0] = Sprite.load("/ball_common.spr");
                ballSprites[1] = Sprite.load("/ball_outfield.spr");
                replayIcons = Sprite.load("/replay_icons.spr");
                replayButtons = Sprite.load("/replay_buttons.spr");
                replayPlaying = true;
                // The buffer survives reloads and releaseSprites, so a recorded replay is kept.
                if(replayBuffer == null)
                    replayBuffer = new short[2880];
                return;

            case 3:
            {
                loadAnimations();
                byte palData[];
                // Skid marks use the same palette file layout; the second palette starts at size +
                // 8 and is chosen when weather is 0.
                int size = (palData = ResourceStore.readFile("/skidmarkspal.bin"))[4] & 0xff | (palData[5] & 0xff) << 8;
                int startPos = 8;
                if(weather == 0)
                    startPos = size + 8;
                skidmarkSprite = Sprite.load("/skidmarks.spr", palData, startPos, size / 3, 2, true);
                skidmarkSlots = new int[256];
                // The two skid palette sides swap with the weather, as the grass images do. Row 96
                // is where map row 6 begins, so the skid palette split lines up with the grass
                // split.
                if(weather == 0)
                {
                    skidmarkSideA = 1;
                    skidmarkSideB = 0;
                } else
                {
                    skidmarkSideA = 0;
                    skidmarkSideB = 1;
                }
                // Half the sprite width, used as the culling margin for marks.
                skidmarkHalfWidth = skidmarkSprite.width(0) >> 1;
                clearSkidmarks();
                managerSprite = Sprite.load("/manager.spr");
                // Ticks per frame for manager animations 0 to 5.
                managerFrameRate = new int[] {
                    12, 6, 3, 8, 6, 6
                };
                return;
            }

            case 4:
                // Corner flags never move, so their projected positions are computed once; world
                // (0, 0) projects to (505, 42).
                cornerFlagW = (cornerFlagSprite = Sprite.load("/corner_flag.spr")).width(0);
                cornerFlagH = cornerFlagSprite.height(0);
                cornerShadowSprite = Sprite.load("/corner_shad.spr");
                cornerPos = new int[4][2];
                projectWorld(0, 0, 0);
                cornerPos[0][0] = projected[0];
                cornerPos[0][1] = projected[1];
                projectWorld(0, 32015, 0);
                cornerPos[1][0] = projected[0];
                cornerPos[1][1] = projected[1];
                projectWorld(16942, 0, 0);
                cornerPos[2][0] = projected[0];
                cornerPos[2][1] = projected[1];
                projectWorld(16942, 32015, 0);
                cornerPos[3][0] = projected[0];
                cornerPos[3][1] = projected[1];
                loadCrowdFlag();
                return;

            case 5:
                tunnelImage = ResourceStore.loadImage("/tunnel_sideonview.png");
                loadMudSprites();
                adboardSprite = Sprite.load("/adboards.spr");
                return;

            case 6:
                // Look-ahead offsets for camera mode 1: 80, 24 and 40 px on a 240-wide screen.
                camFastSpeed = screenW / 3;
                camSideSpeed = screenW / 10;
                camMidSpeed = screenW / 6;
                initConfetti();
                // Confetti and rain arrays must exist before updateCamera runs, since it updates
                // both every tick.
                initRain();
                needsRedraw = true;
                break;

            default:
                break;
            }
            return;
        }
        catch(Exception _ex)
        {
            GameCanvas.errorCode = 1;
        }
    }

    /**
     * Drops references to most loaded art and per-match tables so the memory can be reclaimed.
     * replayBuffer, the animation tables, the pitch lines and the rain and confetti data are kept.
     * loadStage must run again before the next updateCamera or renderFrame, because both
     * dereference the cleared fields.
     */
    public static void releaseSprites()
    {
        try
        {
            pitchGraphics = null;
            pitchImage = null;
            pitchTileImage = null;
            pitchTileIndex = null;
            pitchSheet = null;
            pitchMap = null;
            standShadowImage = null;
            kitSprites = null;
            legSprites = null;
            shadowSprite = null;
            managerSprite = null;
            markerPos = null;
            markerInfo = null;
            markerSlot = null;
            markerDepth = null;
            markerHit = null;
            cornerFlagSprite = null;
            cornerShadowSprite = null;
            cornerPos = null;
            skidmarkSprite = null;
            skidmarkSlots = null;
            mudLeftSprite = null;
            mudRightSprite = null;
            mudPositions = null;
            skillBarSprite = null;
            skillFillSprite = null;
            pointerSprite = null;
            nameSlotPos = null;
            formationSprites = null;
            lineupPos = null;
            lineupCounts = null;
            scoreDigitsA = null;
            scoreDigitsB = null;
            scoreIcon = null;
            nameBarSprite = null;
            mcardSprite = null;
            bannerChars = null;
            goalBannerSprite = null;
            bannerGlyphs = null;
            penaltiesSprite = null;
            crosshairSprite = null;
            particleData = null;
            particleLife = null;
            particleFlip = null;
            stippleImage = null;
            ballImage = null;
            ballSprites = null;
            crowdFlagSprite = null;
            crowdFlagPos = null;
            adboardSprite = null;
            tunnelImage = null;
            netSprite = null;
            netShadowSprite = null;
            netWobbleLeft = null;
            netWobbleRight = null;
            replayIcons = null;
            replayButtons = null;
        }
        catch(Exception _ex)
        {
            GameCanvas.errorCode = 1;
        }
    }

    /**
     * Advances one tick: net wobble, ball spin, camera mode and position, projected markers with
     * culling and depth buckets, and replay recording or replay controls. It then updates crowd
     * flags, rain, confetti, hints, manager animation, panel phase and particles. It must run
     * before renderFrame each tick, because renderFrame draws from the markerPos, markerSlot and
     * replay positions set here.
     */
    public static void updateCamera()
    {
        boolean replaying = replayActive;
        // While wobbling, the pre-increment steps through netWobbleFrames[goalSide] and stops
        // after netWobbleDelays[goalSide] ticks.
        if(netWobbling && ++netAnimFrame >= netWobbleDelays[goalSide])
        {
            netWobbling = false;
            netAnimFrame = -1;
        }
        // Movement since the last tick, in 8.8 fixed point. stepX and stepY are that movement
        // divided by 16, so a 32-unit roll gives 2 spin steps. The octant rounds the travel angle
        // to the nearest eighth of 256.
        int dx = ballX - SquadData.ball[0] << 8;
        int dy = ballY - SquadData.ball[1] << 8;
        int angle = RandomUtil.angle(dx >> 8, dy >> 8);
        int octant = (angle + 16 & 0xe0) >> 5;
        int stepX = dx >> 12;
        int stepY = dy >> 12;
        // ball spin frame follows the direction of travel
        if(octant > 3)
        {
            // Frames 0-15 roll along x; when there is no x step, the y step drives frames 16-31.
            if(stepX != 0)
                SquadData.ball[13] = SquadData.ball[13] + stepX & 0xf;
            else
                SquadData.ball[13] = (SquadData.ball[13] + stepY & 0xf) + 16;
        } else
        if(stepX != 0)
            SquadData.ball[13] = SquadData.ball[13] - stepX & 0xf;
        else
            SquadData.ball[13] = (SquadData.ball[13] - stepY & 0xf) + 16;
        ballX = SquadData.ball[0];
        ballY = SquadData.ball[1];
        // Per-tick defaults; the camera modes below may override them for this tick only.
        camSnapX = false;
        camSnapY = false;
        camLagShift = 7;
        camInstant = false;
        // Chooses camMode from the match phase. Several cases set their target only on entering a
        // mode, so they test camMode first.
        switch(PlayerState.phase)
        {
        case 1:
            switch(PlayerState.subPhase)
            {
            case 1:
                if(camMode != 2)
                {
                    camMode = 2;
                    camTarget = SquadData.players[0][0];
                    camClamp = false;
                }
                break;

            case 2:
                if(PlayerState.period == 0)
                {
                    // Mode 3 holds a fixed world point. With period 0, selectedTeam picks one of
                    // two points along the pitch, and selectedTeam 2 falls back to following the
                    // ball.
                    camMode = 3;
                    camTargetX = 8471;
                    switch(PlayerState.selectedTeam)
                    {
                    case 0:
                        camTargetY = 8003;
                        break;

                    case 1:
                        camTargetY = 24009;
                        break;

                    case 2:
                        camMode = 0;
                        break;

                    default:
                        break;
                    }
                } else
                {
                    camMode = 0;
                }
                break;

            case 4:
            case 8:
                camMode = 0;
                break;

            // Follows the set-piece player, shifted 768 in world x by mode 8.
            case 512:
                if(camMode != 8)
                {
                    camMode = 8;
                    camTarget = SquadData.players[PlayerState.setPieceTeam][PlayerState.setPiecePlayer];
                    camClamp = false;
                }
                break;

            // Scripted pan: camSnapX makes cameraY track a screen value, camJump places the camera
            // at once, and needsRedraw stays false until mode 5 settles.
            case 4096:
                if(camMode != 5)
                {
                    camMode = 5;
                    camTargetX = -256 + (screenH >> 1);
                    camTargetY = 32015;
                    camSnapX = true;
                    camSnapY = false;
                    camJump = true;
                    camClamp = false;
                    needsRedraw = false;
                }
                break;

            case 16777216:
            case 33554432:
                // Already following the referee, so the state is left alone and camJump is not
                // raised again.
                if(camMode == 2 && camTarget == SquadData.officials[SquadData.refereeIndex])
                    break;
                camMode = 2;
                camTarget = SquadData.officials[SquadData.refereeIndex];
                camJump = true;
                camClamp = false;
                break;

            case 67108864:
                if(camMode != 0)
                {
                    camMode = 0;
                    camJump = true;
                }
                break;

            default:
                break;
            }
            break;

        case 2:
            // In matchModes 5 and 2 the camera follows the ball with clamping. Otherwise, a ball
            // flagged 0x2000 without 0x10000 makes it follow the shooter, and one flagged 0x20
            // without 0x400 makes it follow runTargetAlt. Either switch waits until ball[3]
            // reaches 128, and until then camMode keeps its previous value.
            if(PlayerState.matchMode != 5 && PlayerState.matchMode != 2)
            {
                if((SquadData.ball[10] & 0x2000) != 0 && (SquadData.ball[10] & 0x10000) == 0)
                {
                    if(SquadData.ball[3] >= 128)
                    {
                        camMode = 2;
                        camTarget = SquadData.shooter;
                    }
                } else
                if(PlayerState.runTargetAlt != null && (SquadData.ball[10] & 0x20) != 0 && (SquadData.ball[10] & 0x400) == 0)
                {
                    if(SquadData.ball[3] >= 128)
                    {
                        camMode = 2;
                        camTarget = PlayerState.runTargetAlt;
                    }
                } else
                {
                    camMode = 1;
                    camClamp = true;
                }
            } else
            {
                camMode = 0;
                camClamp = true;
            }
            break;

        case 16:
        case 2048:
        case 4096:
            // For an active team whose flag word has bit value 2, the camera follows the kicker;
            // otherwise it keeps the previous mode.
            if((SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
            {
                camMode = 2;
                camTarget = PlayerState.kicker;
            }
            break;

        case 32:
        case 8192:
            // While aiming, mode 6 tracks the aim point when there is one; otherwise the camera
            // follows passTarget.
            if((SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
                if(PlayerState.isAiming())
                {
                    if(PlayerState.aimTarget != null)
                        camMode = 6;
                } else
                {
                    camMode = 2;
                    camTarget = PlayerState.passTarget;
                }
            break;

        case 64:
            if(PlayerState.subPhase == 524288)
            {
                if((SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
                {
                    camMode = 2;
                    camTarget = PlayerState.kicker;
                }
            } else
            if(PlayerState.subPhase == 262144 && (SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
            {
                camMode = 2;
                camTarget = PlayerState.passTarget;
            }
            break;

        case 128:
            // Entering mode 7 starts the sweep with camKickState -1 and a 12 px step cap, which
            // the mode itself may lower.
            if(camMode != 7)
            {
                camKickState = -1;
                camTargetX = -256;
                camTargetY = screenW;
                camSnapX = true;
                camSnapY = true;
                camClamp = false;
                camLagShift = 12;
                camInstant = true;
                camMode = 7;
            }
            break;

        case 1024:
            // When frameCounter is 1, the camera jumps to the centre point. Once frameCounter
            // passes 22, it follows the aim target or the penalty taker, depending on sub-phase
            // and kicker state.
            if(frameCounter == 1)
            {
                camMode = 3;
                camJump = true;
                camTargetX = 8471;
                camTargetY = 16007;
            } else
            if(frameCounter > 22)
                if((PlayerState.subPhase & 0x6000) != 0)
                {
                    if((SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
                        if(PlayerState.kicker[22] == 12)
                        {
                            if(PlayerState.aimTarget != null)
                                camMode = 6;
                        } else
                        if(PlayerState.penaltyRound == 0 && PlayerState.aimTarget != null)
                        {
                            camMode = 2;
                            camTarget = PlayerState.penaltyTaker;
                        }
                } else
                {
                    camMode = 0;
                }
            break;

        default:
            camMode = 0;
            break;
        }
        switch(camMode)
        {
        case 0:
            // Follows the ball only while its y lies within 768 of the 0..32015 range; beyond that
            // the last target is kept.
            if(SquadData.ball[1] > -768 && SquadData.ball[1] < 32783)
            {
                camTargetX = SquadData.ball[0];
                camTargetY = SquadData.ball[1];
            }
            break;

        case 1:
            // Prefers the controlled player when that player is also the ball receiver, then the
            // receiver, then the ball.
            if((SquadData.ball[10] & 0x80) != 0 && SquadData.ballReceiver != null && SquadData.controlled != null && SquadData.ballReceiver == SquadData.controlled)
            {
                camTargetX = SquadData.controlled[0];
                camTargetY = SquadData.controlled[1];
            } else
            if(SquadData.ballReceiver != null && (SquadData.ball[10] & 0x80) != 0)
            {
                camTargetX = SquadData.ballReceiver[0];
                camTargetY = SquadData.ballReceiver[1];
            } else
            if(SquadData.ball[1] > -768 && SquadData.ball[1] < 32783)
            {
                camTargetX = SquadData.ball[0];
                camTargetY = SquadData.ball[1];
            }
            break;

        case 2:
            camTargetX = camTarget[0];
            camTargetY = camTarget[1];
            camSnapX = false;
            camSnapY = false;
            break;

        case 5:
            // Runs from the tick after entry, once camJump has been used. It pans at 4 px per tick
            // and raises needsRedraw when the camera arrives.
            if(!camJump)
            {
                camTargetX = -256 + (screenH >> 1);
                camTargetY = 16007;
                camSnapX = true;
                camSnapY = false;
                camLagShift = 4;
                camInstant = true;
                if(isCameraSettled())
                    needsRedraw = true;
            }
            break;

        case 6:
            camTargetX = PlayerState.aimTarget[0];
            camTargetY = PlayerState.aimTarget[1];
            break;

        case 7:
            camTargetX = -256 + (screenH >> 1);
            camSnapX = true;
            camInstant = true;
            // Sweep: after entry the camera eases toward y 32015. Once settled it flips between
            // the two ends at 3 px per tick, heading to 32015 when cameraX is below 1112 and to 0
            // when cameraX is above it.
            if(camKickState >= 0)
                camLagShift = 4;
            else
                camTargetY = 32015;
            if(isCameraSettled())
            {
                if(cameraX < 1112 && camKickState != 1)
                {
                    camKickState = 1;
                    camTargetY = 32015;
                }
                if(cameraX > 1112 && camKickState != 0)
                {
                    camKickState = 0;
                    camTargetY = 0;
                }
                camTargetX = -256;
                camSnapX = true;
                camLagShift = 3;
            }
            break;

        case 8:
            // Same as mode 2, but with the target 768 world units lower in x.
            camTargetX = camTarget[0] - 768;
            camTargetY = camTarget[1];
            camSnapX = false;
            camSnapY = false;
            break;

        default:
            break;
        }
        if(camClamp)
        {
            if(camTargetX < 2560)
                camTargetX = 2560;
            if(camTargetX > 15662)
                camTargetX = 15662;
            if(camTargetY < 0)
                camTargetY = 0;
            if(camTargetY > 32015)
                camTargetY = 32015;
        }
        // Projects the chosen target; projected now holds its screen point, which the look-ahead
        // below may shift.
        projectWorld(camTargetX, camTargetY, 0);
        // Look-ahead in screen x based on the receiver's facing [17], where 256 is a full turn.
        // Facing strictly between 64 and 192 counts one way, and facing outside 64..192 inclusive
        // counts the other. The team flag bit value 1 flips the sign, and [22] equal to 85
        // suppresses the smaller offset.
        if(camMode == 1 && (SquadData.ball[10] & 0x80) != 0 && SquadData.ballReceiver != null && (SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
        {
            boolean facingBack = false;
            boolean facingForward = false;
            int facing;
            if((facing = SquadData.ballReceiver[17]) <= 192 && facing >= 64)
            {
                if(facing < 192 && facing > 64)
                    facingBack = true;
            } else
            {
                facingForward = true;
            }
            if((SquadData.teams[PlayerState.activeTeam][0] & 1) == 1)
            {
                if(facingBack)
                    projected[0] -= camFastSpeed;
                else
                if(facingForward && SquadData.ballReceiver[22] != 85)
                    projected[0] -= camSideSpeed;
            } else
            if(facingBack && SquadData.ballReceiver[22] != 85)
                projected[0] += camSideSpeed;
            else
            if(facingForward)
                projected[0] += camFastSpeed;
        } else
        if((SquadData.ball[10] & 0x80) != 0 && (SquadData.teams[PlayerState.activeTeam][0] & 2) == 0 && SquadData.ballReceiver != null)
        {
            // For a team without flag value 2, the middle offset is applied, with its sign set by
            // the facing alone.
            int facing;
            if((facing = SquadData.ballReceiver[17]) <= 192 && facing >= 64)
            {
                if(facing < 192 && facing > 64)
                    projected[0] -= camMidSpeed;
            } else
            {
                projected[0] += camMidSpeed;
            }
        }
        // Centres the view on the target; when a snap flag is set, the raw target value replaces
        // the projection.
        if(!camSnapY)
            cameraX = projected[0] - (screenW >> 1);
        else
            cameraX = camTargetY - (screenW >> 1);
        if(!camSnapX)
            cameraY = projected[1] - (clipHeight >> 1);
        else
            cameraY = camTargetX - (clipHeight >> 1);
        // Clamps to the projected pitch, which is 2224 px wide (139 tiles of 16) and runs from
        // -256 down to the bottom of the map.
        if(cameraX < 0)
            cameraX = 0;
        if(cameraX > 2224 - screenW)
            cameraX = 2224 - screenW;
        if(cameraY < -256)
            cameraY = -256;
        if(cameraY > (mapHeight << 4) - clipHeight)
            cameraY = (mapHeight << 4) - clipHeight;
        // Easing in 8.8 fixed point. Each tick covers 1/4 of the gap while the ball is flagged
        // 0x20 without 0x400, or 0x40, or 0x2000, and 1/6 otherwise, subject to the cap. For
        // example, a 120 px gap moves 20 px at 1/6, but only 4 px with camInstant and camLagShift
        // 4.
        int deltaX = cameraX - camPosX << 8;
        int deltaY = cameraY - camPosY << 8;
        if(!camJump)
        {
            int rawX;
            int rawY;
            if((SquadData.ball[10] & 0x20) != 0 && (SquadData.ball[10] & 0x400) == 0 || (SquadData.ball[10] & 0x40) != 0 | (SquadData.ball[10] & 0x2000) != 0)
            {
                rawX = deltaX / 4;
                rawY = deltaY / 4;
            } else
            {
                rawX = deltaX / 6;
                rawY = deltaY / 6;
            }
            // Without camInstant the cap grows 16-fold, so the default 7 allows 112 px per tick.
            if(!camInstant)
                camLagShift <<= 4;
            if(rawX > camLagShift << 8)
                rawX = camLagShift << 8;
            if(rawY > camLagShift << 8)
                rawY = camLagShift << 8;
            if(rawX < -camLagShift << 8)
                rawX = -camLagShift << 8;
            if(rawY < -camLagShift << 8)
                rawY = -camLagShift << 8;
            cameraX = camPosX + (rawX >> 8);
            cameraY = camPosY + (rawY >> 8);
            camPosX = cameraX;
            camPosY = cameraY;
        } else
        {
            // A jump puts the camera straight on its target and moves the eased position there
            // too.
            camJump = false;
            camPosX = cameraX;
            camPosY = cameraY;
        }
        // Pointer anchors and shadow points are reset every tick, so a player who stops qualifying
        // does not keep a stale marker.
        markerPos[46][0] = -999;
        markerPos[46][1] = -999;
        markerPos[47][0] = -999;
        markerPos[47][1] = -999;
        markerPos[48][0] = -999;
        markerPos[48][1] = -999;
        for(int i = 0; i < 22; i++)
        {
            markerPos[i + 22][0] = -999;
            markerPos[i + 22][1] = -999;
        }

        for(int team = 0; team < 2; team++)
        {
            for(int p = 0; p < 11; p++)
            {
                int player[] = SquadData.players[team][p];
                // Skipped: in matchMode 2 every team-1 player except index 0, and any player with
                // [43] == 2 unless [22] is 75.
                if(PlayerState.matchMode == 2 && team == 1 && p > 0 || player[43] == 2 && player[22] != 75)
                    continue;
                projectWorld(player[0], player[1], player[2]);
                markerPos[team * 11 + p][0] = projected[0];
                markerPos[team * 11 + p][1] = projected[1];
                // The height term z * -4769 >> 16 lifts a point about 0.073 px per unit of height;
                // z = 1000 gives -73.
                markerDepth[team * 11 + p] = markerPos[team * 11 + p][1] + (player[2] * -4769 >> 16);
                // Only airborne players get a ground marker, which later draws their shadow
                // beneath them.
                if(player[2] > 0)
                {
                    projectWorld(player[0], player[1], 0);
                    markerPos[22 + team * 11 + p][0] = projected[0];
                    markerPos[22 + team * 11 + p][1] = projected[1];
                    markerDepth[22 + team * 11 + p] = projected[1];
                }
                if((SquadData.teams[team][0] & 2) == 2)
                {
                    // For a team with flag value 2, anchor 46 goes to the controlled player, to
                    // player 0 in phases 256 and 16384, or to the kicker in phases with bit
                    // 0x2000. Anchor 47 goes to a pass target and anchor 48 to a run target. Each
                    // player fills at most one anchor.
                    if(player == SquadData.controlled || (PlayerState.phase == 256 || PlayerState.phase == 16384) && p == 0 || player == PlayerState.kicker && (PlayerState.phase & 0x2000) != 0)
                    {
                        projectWorld(player[0], player[1], player[2]);
                        markerPos[46][0] = projected[0];
                        markerPos[46][1] = projected[1];
                        markerDepth[46] = markerPos[46][1];
                    } else
                    if(player == PlayerState.passTarget || player == PlayerState.passTargetAlt)
                    {
                        projectWorld(player[0], player[1], player[2]);
                        markerPos[47][0] = projected[0];
                        markerPos[47][1] = projected[1];
                        markerDepth[47] = markerPos[47][1];
                    } else
                    if(player == PlayerState.runTarget || player == PlayerState.runTargetAlt || player == PlayerState.runTargetThird)
                    {
                        projectWorld(player[0], player[1], player[2]);
                        markerPos[48][0] = projected[0];
                        markerPos[48][1] = projected[1];
                        markerDepth[48] = markerPos[48][1];
                    }
                }
            }

        }

        // Marker 44 is the ball on the ground and 45 the ball at its height. Marker 45 takes 44's
        // depth, less 10 in phase 4 when the ball lacks flag 0x100.
        projectWorld(SquadData.ball[0], SquadData.ball[1], 0);
        markerPos[44][0] = projected[0];
        markerPos[44][1] = projected[1];
        markerDepth[44] = markerPos[22][1];
        projectWorld(SquadData.ball[0], SquadData.ball[1], SquadData.ball[2]);
        markerPos[45][0] = projected[0];
        markerPos[45][1] = projected[1];
        markerDepth[45] = markerDepth[44];
        if(PlayerState.phase == 4 && (SquadData.ball[10] & 0x100) == 0)
            markerDepth[45] -= 10;
        for(int i = 0; i < 4; i++)
        {
            projectWorld(netPoints[i][0], netPoints[i][1], 0);
            markerPos[i + 49][0] = projected[0];
            markerPos[i + 49][1] = projected[1];
            markerDepth[i + 49] = markerPos[i + 49][1];
            // Posts 0 and 2 get depth +10 without ball flag 0x100 and -10 with it.
            if(i == 0 || i == 2)
                if((SquadData.ball[10] & 0x100) == 0)
                    markerDepth[i + 49] += 10;
                else
                if((SquadData.ball[10] & 0x100) != 0)
                    markerDepth[i + 49] -= 10;
        }

        // The linesman appears only when present and with a non-zero [22].
        if(SquadData.officials[SquadData.linesmanIndex] != null && SquadData.officials[SquadData.linesmanIndex][22] != 0)
        {
            projectWorld(SquadData.officials[SquadData.linesmanIndex][0], SquadData.officials[SquadData.linesmanIndex][1], SquadData.officials[SquadData.linesmanIndex][2]);
            markerPos[53][0] = projected[0];
            markerPos[53][1] = projected[1];
            markerDepth[53] = markerPos[53][1] + (SquadData.officials[SquadData.linesmanIndex][2] * -4769 >> 16);
        }
        for(int i = 0; i < 4; i++)
        {
            markerPos[i + 54][0] = cornerPos[i][0];
            markerPos[i + 54][1] = cornerPos[i][1];
            markerDepth[i + 54] = markerPos[i + 54][1];
        }

        // From here on markerPos holds screen coordinates.
        for(int i = 0; i < 58; i++)
        {
            markerPos[i][0] -= cameraX;
            markerPos[i][1] -= cameraY;
        }

        markerCount = 0;
        // Culling rules. Players and the linesman must be within one sprite size of the screen.
        // Airborne shadow points only need both coordinates above -2 × playerSpriteW. Nets and
        // flags must be within their own sprite size. The ball and pointer markers are always
        // kept.
        for(int i = 0; i < 58; i++)
            if((i < 22 || i == 53) && markerPos[i][0] > -playerSpriteW && markerPos[i][0] < screenW + playerSpriteW && markerPos[i][1] > -playerSpriteH && markerPos[i][1] < clipHeight + playerSpriteH || i >= 22 && i < 44 && markerPos[i][0] > -playerSpriteW << 1 && markerPos[i][1] > -playerSpriteW << 1 || i >= 49 && i < 53 && markerPos[i][0] > -netW && markerPos[i][0] < screenW + netW && markerPos[i][1] > -netH && markerPos[i][1] < clipHeight + netH || i >= 54 && i < 58 && markerPos[i][0] > -cornerFlagW && markerPos[i][0] < screenW + cornerFlagW && markerPos[i][1] > -cornerFlagH && markerPos[i][1] < clipHeight + cornerFlagH || i >= 44 && i < 46 || i >= 46 && i < 49)
            {
                if(i < 22)
                {
                    markerInfo[markerCount][0] = 0;
                    markerInfo[markerCount][1] = i / 11;
                    markerInfo[markerCount][2] = (i - (i / 11) * 11) % 11;
                    // Only players that pass the cull advance their animation this tick.
                    advanceAnimation(SquadData.players[markerInfo[markerCount][1]][markerInfo[markerCount][2]]);
                } else
                if(i < 44)
                {
                    int shadowIdx = i - 22;
                    markerInfo[markerCount][0] = 1;
                    markerInfo[markerCount][1] = shadowIdx / 11;
                    markerInfo[markerCount][2] = (shadowIdx - (shadowIdx / 11) * 11) % 11;
                } else
                if(i == 44)
                    markerInfo[markerCount][0] = 2;
                else
                if(i == 45)
                    markerInfo[markerCount][0] = 3;
                else
                if(i == 46)
                    markerInfo[markerCount][0] = 4;
                else
                if(i == 47)
                    markerInfo[markerCount][0] = 5;
                else
                if(i == 48)
                    markerInfo[markerCount][0] = 6;
                else
                if(i < 53)
                    markerInfo[markerCount][0] = (i - 49) + 7;
                else
                if(i == 53)
                {
                    markerInfo[markerCount][0] = 12;
                    markerInfo[markerCount][1] = PlayerState.humanTeam();
                    markerInfo[markerCount][2] = SquadData.officials[SquadData.linesmanIndex][13];
                } else
                if(i < 58)
                    markerInfo[markerCount][0] = (i - 54) + 13;
                markerInfo[markerCount][3] = i;
                markerCount++;
            }

        // Every bucket starts empty (-1).
        for(int i = 0; i < markerSlotCount; i++)
            markerSlot[i] = -1;

        // bucket visible objects by screen depth for back-to-front drawing
        for(byte idx = 0; idx < markerCount; idx++)
        {
            int depthY;
            // The depth key is screen y clipped to screenH. Pointer anchors get screenH + 39, + 38
            // and + 37, so they fall in the last buckets and draw on top.
            if((depthY = markerPos[markerInfo[idx][3]][1]) > screenH)
                depthY = screenH;
            if(markerInfo[idx][0] == 4)
                depthY = screenH + 39;
            else
            if(markerInfo[idx][0] == 5)
                depthY = screenH + 38;
            else
            if(markerInfo[idx][0] == 6)
                depthY = screenH + 37;
            int slot;
            // Two rows per bucket. When the bucket is taken, keys in the lower three quarters of
            // the screen search toward smaller slots and keys in the top quarter toward larger
            // ones. For example, y 200 on a 320 screen wants slot 100 and takes 99 if 100 is full.
            if((slot = depthY >> 1) < 0)
                slot = 0;
            if(slot < markerSlotCount)
            {
                while(markerSlot[slot] >= 0) 
                {
                    if(depthY >= screenH >> 2)
                    {
                        slot--;
                        continue;
                    }
                    slot++;
                }
                markerSlot[slot] = idx;
            }
        }

        // Recording starts in phase 2 or in phase 1 sub-phase 1048576. It stops in phase 1
        // sub-phases 512 or 1024 during their first 50 ticks, and is otherwise left as it is.
        if(PlayerState.phase != 2 && (PlayerState.phase != 1 || PlayerState.subPhase != 1048576))
        {
            if(PlayerState.phase == 1 && (PlayerState.subPhase == 512 || PlayerState.subPhase == 1024) && PlayerState.phaseTicks < 50)
                recordingOn = false;
        } else
        {
            recordingOn = true;
        }
        // In replay, replayWrite points at a frame marker. This reads back its camera position and
        // clock, then steps past it so that renderFrame starts on the frame's first sprite record.
        if(replaying)
        {
            replayRead = replayWrite;
            if((replayReadBuf = replayBuffer) != null)
            {
                replayFieldA = replayReadBuf[replayRead];
                cameraX = replayReadBuf[replayRead + 1];
                cameraY = replayReadBuf[replayRead + 2];
                replayScoreB = replayReadBuf[replayRead + 3] & 0xff;
                // Minutes come from the high byte and seconds from the low byte.
                replayScoreA = replayReadBuf[replayRead + 3] >> 8;
            } else
            {
                // Without a buffer, the camera centres on a fixed projected point and the clock
                // fields read -1.
                projectWorld(16007, 8471, 0);
                cameraX = projected[0] - (screenW >> 1);
                cameraY = projected[1] - (screenH >> 1);
                replayScoreB = -1;
                replayScoreA = -1;
            }
            replayRead = (replayRead + 4) % 2880;
        } else
        if(recordingOn && GameCanvas.gameState != 7)
        {
            // While recording, each tick opens a frame with a marker holding camera and clock.
            // renderFrame appends this frame's sprite records after it, so the marker has to be
            // written first.
            replayBuffer[replayWrite] = -32768;
            replayBuffer[replayWrite + 1] = (short)cameraX;
            replayBuffer[replayWrite + 2] = (short)cameraY;
            replayBuffer[replayWrite + 3] = (short)(PlayerState.minutes << 8 | PlayerState.seconds & 0xff);
            replayWrite = (replayWrite + 4) % 2880;
        }
        if(replaying)
        {
            replayPauseFlag = false;
            replaySkipFlag = false;
            // Replay controls act only in phases 131072 and 524288. Key bit 0x40 restarts from
            // replayStart and bit 0x10 toggles replayPlaying. A rewind or forward request moves
            // replayWrite by replayStep frame markers.
            if(PlayerState.phase == 131072 || PlayerState.phase == 524288)
            {
                int savedWrite = replayWrite;
                if((SoundPlayer.keys & 0x40) != 0)
                {
                    replayWrite = replayStart;
                    SoundPlayer.keys = 0;
                    replayPlaying = true;
                    replayDir = 0;
                } else
                {
                    if(!rewindRequest && !rewindPending)
                    {
                        if(!forwardRequest && !forwardPending)
                        {
                            if((SoundPlayer.keys & 0x10) != 0)
                            {
                                replayDir = (replayPlaying = !replayPlaying) ? 0 : 1;
                                SoundPlayer.keys = 0;
                                SoundPlayer.keysHeld = 0;
                            } else
                            if(SoundPlayer.keys == 0)
                            {
                                replayStep = 1;
                                replayTimer = 0;
                                if(replayPlaying)
                                    replayDir = 0;
                                else
                                    replayDir = 1;
                            }
                        } else
                        {
                            forwardRequest = false;
                            replayPlaying = true;
                            replaySkipFlag = true;
                            // Each step skips whole records until the next frame marker. Reaching
                            // replayEnd restores the starting position and zeroes replayStep,
                            // which ends the loop and leaves replayDir at 0.
                            for(int step = 0; step < replayStep; step++)
                            {
                                do
                                    replayWrite = (replayWrite + 4) % 2880;
                                while(replayBuffer[replayWrite] != -32768);
                                if(replayWrite == replayEnd)
                                {
                                    replayWrite = savedWrite;
                                    replayStep = 0;
                                }
                            }

                            replayDir = replayStep;
                        }
                    } else
                    {
                        rewindRequest = false;
                        replayPlaying = true;
                        replayPauseFlag = true;
                        // Same as forward, but walking backwards around the ring.
                        for(int step = 0; step < replayStep; step++)
                        {
                            do
                                replayWrite = ((replayWrite + 2880) - 4) % 2880;
                            while(replayBuffer[replayWrite] != -32768);
                            if(replayWrite == replayEnd)
                            {
                                replayWrite = savedWrite;
                                replayStep = 0;
                            }
                        }

                        replayDir = -replayStep;
                    }
                    // Holding key bit 1 or 2 raises the step size every 5 ticks, up to 3 frames
                    // per move.
                    if(((SoundPlayer.keys & 2) != 0 || (SoundPlayer.keys & 1) != 0) && ++replayTimer > 4 && replayStep < 3)
                    {
                        replayStep++;
                        replayTimer = 0;
                    }
                    // At the newest frame, a replay with replayPlaying false wraps to the start.
                    // Either way replayPlaying becomes true, replayDir becomes 0 and the keys are
                    // cleared.
                    if(replayWrite == replayEnd)
                    {
                        if(!replayPlaying)
                            replayWrite = replayStart;
                        replayPlaying = true;
                        replayDir = 0;
                        SoundPlayer.keys = 0;
                    }
                }
            }
        }
        // Crowd flags cycle through frames 0-7, one frame per tick.
        for(int i = 0; i < 64; i++)
            if(++crowdFlagPos[i][2] > 7)
                crowdFlagPos[i][2] = 0;

        int dir = replayDir;
        int sign = 1;
        if(dir < 0)
            sign = -1;
        if(weather > 0)
        {
            for(int step = 0; step < RandomUtil.abs(dir); step++)
            {
                for(int i = 0; i < 100; i++)
                {
                    // Each streak moves 2 × its layer step per step. The camera shift since the
                    // last draw moves streaks by (layer + 1) / 4 of it, so an 8 px camera move
                    // right shifts a layer-2 streak 6 px left.
                    rainX[i] -= (rainStepX[rainLayer[i]] << 1) * sign;
                    rainX[i] += (rainCamX - cameraX) * (rainLayer[i] + 1) >> 2;
                    rainY[i] += (rainStepY[rainLayer[i]] << 1) * sign;
                    // Streaks leaving one edge are respawned past the other at a random position.
                    // initRain starts them at twice screenH, so the first step scatters
                    // them.
                    if(sign == 1 && rainY[i] > screenH)
                    {
                        rainY[i] = -RandomUtil.abs(RandomUtil.next() % screenH) - (rainStepY[rainLayer[i]] << 1);
                        rainX[i] = RandomUtil.abs(RandomUtil.next() % (screenW + screenH + (rainStepX[rainLayer[i]] << 1)));
                    } else
                    if(rainY[i] < 0)
                    {
                        rainY[i] = RandomUtil.abs(RandomUtil.next() % screenH) - (rainStepY[rainLayer[i]] << 1);
                        rainX[i] = RandomUtil.abs(RandomUtil.next() % (screenW + screenH + (rainStepX[rainLayer[i]] << 1)));
                    }
                }

            }

        }
        if(confettiEnabled || confettiOn)
        {
            int n = 0;
            // Each piece drifts by a random 1-4: its size phase cycles mod 6, its y grows by the
            // drift and its x drops by 1.
            for(int pos = 0; n < confettiCount; pos += 4)
            {
                int drift = (RandomUtil.next() & 3) + 1;
                confettiData[pos + 3] = (confettiData[pos + 3] + drift) % 6;
                confettiData[pos + 1] += drift;
                confettiData[pos]--;
                n++;
            }

        }
        // Once 45 ticks have passed, confettiLife drops by 160 per tick; at zero the confetti
        // turns off.
        if(++confettiTicks > 45 && (confettiLife -= 160) <= 0)
        {
            confettiLife = 0;
            confettiOn = false;
        }
        // Kind 9 never opens its message. While any other hint is active, every update reopens
        // screen 7 with the message. setPanelPhase switches only from phase 5, so the repeats just
        // reset the delay to 30. After 30 updates, showCommentary(false, -1) ends the hint.
        if(hintActive)
        {
            int variant = -1;
            if(hintKind != 9)
                variant = hintVariant;
            if(GameCanvas.gameState != 7 && variant >= 0)
            {
                MenuScreen.openScreen(7);
                MenuScreen.params[0] = hintMessageId + hintVariant;
                MenuScreen.dirty = 1;
                setPanelPhase(0, 30);
            }
        }
        if(hintActive && --hintTimer == 0)
            showCommentary(false, -1);
        // Wraps when tick / rate reaches 2. At rate 6, for example, ticks 0-5 show frame 0 and
        // ticks 6-11 show frame 1.
        if(++managerTick / managerFrameRate[managerAnimIdx] >= 2)
            managerTick = 0;
        // In matchMode 5, phase 2 waits only 2 ticks.
        if(panelPhase == 2 && PlayerState.matchMode == 5)
            phaseDelay = 2;
        // Phases other than 5 and 2 advance once phaseTimer passes 4. Phase 2 instead counts
        // phaseDelay down; when it runs out, the menu scrolls one step and waits 20 more ticks,
        // moving to phase 3 only when no scroll is left.
        if(panelPhase != 5 && panelPhase != 2 && phaseTimer > 4 || --phaseDelay <= 0 && panelPhase == 2 && phaseTimer > 4)
        {
            if(panelPhase == 2 && MenuScreen.scrollPos + MenuScreen.scrollStep < MenuScreen.scrollMax)
            {
                MenuScreen.scrollPos += MenuScreen.scrollStep;
                phaseDelay = 20;
                phaseTimer = 0;
            } else
            {
                // The timer is set to 1 after advancing, so the phaseTimer == 0 setup in
                // drawPanelWipe runs only after setPanelPhase, which sets it to -1.
                panelPhase++;
                phaseTimer = 1;
            }
        } else
        {
            phaseTimer++;
        }
        if(GameCanvas.gameState != 7)
        {
            // Particles move by their velocity in 8.8 fixed point, so a velocity of 512 is 2 px
            // per tick, and are freed when their age reaches 20. Nothing moves while gameState is
            // 7.
            for(int i = 0; i < 300; i++)
                if(particleLife[i] != -1)
                {
                    particleData[i << 2] += particleData[(i << 2) + 2];
                    particleData[(i << 2) + 1] += particleData[(i << 2) + 3];
                    if(++particleLife[i] == 20)
                        particleLife[i] = -1;
                }

        }
    }

    /**
     * Draws one frame on the fixed 240x320 canvas. It updates the wrapping pitch buffer for the
     * tiles the camera uncovered, blits it, then draws markings, skid marks, shadows and ad
     * boards. Next come either the live sprites in depth-bucket order, each recorded as it is
     * drawn, or the recorded sprites of the current replay frame. Weather, HUD, pointers,
     * messages, menu panels and particles follow. frameCounter advances at the end.
     */
    public static void renderFrame(Graphics graphics)
    {
        boolean replaying = replayActive;
        // Landscape modes still draw onto the 240x320 canvas and rotate each element themselves.
        graphics.setClip(0, 0, 240, 320);
        int viewW;
        int viewH;
        int bufW;
        int bufH;
        // The buffer is one tile wider and taller than the view, so the wrap seam is never
        // visible.
        if(screenMode != 1 && screenMode != 2)
        {
            viewW = 240;
            viewH = 320;
            bufW = 256;
            bufH = 336;
        } else
        {
            viewW = 320;
            viewH = 240;
            bufW = 336;
            bufH = 256;
        }
        int camX = cameraX;
        // Adding 256 makes the lowest camera y, -256, land on buffer row 0.
        int camY = cameraY + 256;
        int offX = camX % bufW;
        int offY = camY % bufH;
        // Tile columns and rows crossed since the last frame. A move of more than 8 tiles, as on
        // the first frame after loadPitchTextures, redraws every buffer column instead, which also
        // covers every row.
        int dirtyCols = (camX >> 4) - (lastCamX >> 4);
        int dirtyRows = (camY >> 4) - (lastCamY >> 4);
        if(dirtyCols < 0)
            dirtyCols = -dirtyCols;
        if(dirtyRows < 0)
            dirtyRows = -dirtyRows;
        if(dirtyCols > 8 || dirtyRows > 8)
        {
            dirtyCols = bufW >> 4;
            dirtyRows = 0;
        }
        // redraw newly exposed tile columns into the wrapping pitch buffer
        if(dirtyCols > 0)
        {
            // New columns go at the right edge of the view when moving right, and at the left
            // otherwise. Moving from camX 100 to 120 crosses from tile column 6 to 7, so one
            // column is drawn at buffer x (112 + 240) mod 256 = 96.
            int tileX = offX >> 4 << 4;
            int tileY = offY & ~0xf;
            // chrPos indexes the 139-wide overlay grid, and mapPos indexes the map, which starts
            // 16 rows (256 px) lower; that is why 17 rows are subtracted here and one row is added
            // before each draw.
            int chrPos = (camY >> 4) * 139 + (camX >> 4);
            int mapPos = (camY >> 4) * mapWidth + (camX >> 4);
            if(camX > lastCamX)
            {
                if((tileX += viewW - (dirtyCols - 1 << 4)) >= bufW)
                    tileX -= bufW;
                chrPos += (viewW >> 4) - (dirtyCols - 1);
                mapPos += (viewW >> 4) - (dirtyCols - 1);
            }
            int colMapStart = mapPos - 17 * mapWidth;
            int colChr = chrPos;
            int colMap = colMapStart;
            int col = 0;
            while(col < dirtyCols) 
            {
                int chr = colChr;
                int map = colMap;
                for(int row = bufH >> 4; row > 0; row--)
                {
                    // Each tile gets its map grass first, then the overlay tile on top when the
                    // cell lies within the first 2224 overlay cells.
                    drawPitchTile(pitchGraphics, tileX, tileY, map += mapWidth);
                    if(chr < 2224)
                    {
                        int tile = pitchTileIndex[chr] & 0xffff;
                        pitchGraphics.setClip(tileX, tileY, 16, 16);
                        // Overlay atlas lookup: tile >> 4 selects the 16 px column and tile % 16
                        // the row.
                        pitchGraphics.drawImage(pitchTileImage, tileX - (tile >> 4 << 4), tileY - (tile % 16 << 4), 20);
                    }
                    chr += 139;
                    tileY += 16;
                    if(tileY >= bufH)
                        tileY = 0;
                }

                tileX += 16;
                if(tileX >= bufW)
                    tileX = 0;
                col++;
                colChr++;
                colMap++;
            }
        }
        if(dirtyRows > 0)
        {
            int tileX = offX >> 4 << 4;
            int tileY = offY & ~0xf;
            int chrPos = (camY >> 4) * 139 + (camX >> 4);
            int mapPos = (camY >> 4) * mapWidth + (camX >> 4);
            // Rows mirror the column case: new rows go at the bottom of the view when moving down.
            if(camY > lastCamY)
            {
                if((tileY += viewH - (dirtyRows - 1 << 4)) >= bufH)
                    tileY -= bufH;
                chrPos += ((viewH >> 4) - (dirtyRows - 1)) * 139;
                mapPos += ((viewH >> 4) - (dirtyRows - 1)) * mapWidth;
            }
            int rowMapStart = mapPos - 16 * mapWidth;
            int rowChr = chrPos;
            int rowMap = rowMapStart;
            int row = 0;
            while(row < dirtyRows) 
            {
                int chr = rowChr;
                int map = rowMap;
                map--;
                for(int col = bufW >> 4; col > 0; col--)
                {
                    drawPitchTile(pitchGraphics, tileX, tileY, ++map);
                    if(chr < 2224)
                    {
                        int tile = pitchTileIndex[chr] & 0xffff;
                        pitchGraphics.setClip(tileX, tileY, 16, 16);
                        pitchGraphics.drawImage(pitchTileImage, tileX - (tile >> 4 << 4), tileY - (tile % 16 << 4), 20);
                    }
                    chr++;
                    tileX += 16;
                    if(tileX >= bufW)
                        tileX = 0;
                }

                tileY += 16;
                if(tileY >= bufH)
                    tileY = 0;
                row++;
                rowChr += 139;
                rowMap += mapWidth;
            }
        }
        // Upright, four copies at wrapped offsets tile the view. In landscape, four drawRegion
        // pieces with transform 5 (90 degrees) or 6 (270 degrees) rebuild the wrapped buffer
        // rotated.
        if(screenMode != 1 && screenMode != 2)
        {
            graphics.drawImage(pitchImage, -offX, -offY, 20);
            graphics.drawImage(pitchImage, -offX + bufW, -offY, 20);
            graphics.drawImage(pitchImage, -offX, -offY + bufH, 20);
            graphics.drawImage(pitchImage, -offX + bufW, -offY + bufH, 20);
        } else
        if(screenMode == 1)
        {
            if(bufW - offX > 0 && bufH - offY > 0)
                graphics.drawRegion(pitchImage, offX, offY, bufW - offX, bufH - offY, 5, 240 - (bufH - offY), 0, 20);
            graphics.drawRegion(pitchImage, 0, offY, offX, bufH - offY, 5, 240 - (bufH - offY), bufW - offX, 20);
            if(bufW - offX > 0 && offY > 0)
                graphics.drawRegion(pitchImage, offX, 0, bufW - offX, offY, 5, 240 - (bufH - offY) - offY, 0, 20);
            if(offX > 0 && offY > 0)
                graphics.drawRegion(pitchImage, 0, 0, offX, offY, 5, 240 - (bufH - offY) - offY, bufW - offX, 20);
        } else
        {
            if(bufW - offX > 0 && bufH - offY > 0)
                graphics.drawRegion(pitchImage, offX, offY, bufW - offX, bufH - offY, 6, 0, 320 - (bufW - offX), 20);
            graphics.drawRegion(pitchImage, 0, offY, offX, bufH - offY, 6, 0, 320 - (bufW - offX) - offX, 20);
            if(bufW - offX > 0 && offY > 0)
                graphics.drawRegion(pitchImage, offX, 0, bufW - offX, offY, 6, bufH - offY, 320 - (bufW - offX), 20);
            if(offX > 0 && offY > 0)
                graphics.drawRegion(pitchImage, 0, 0, offX, offY, 6, bufH - offY, 320 - (bufW - offX) - offX, 20);
        }
        lastCamX = camX;
        lastCamY = camY;
        // Mud uses palette 1 when weather is 0 and palette 0 otherwise; the left and right halves
        // meet at each anchor.
        int mudFrame = 1;
        if(weather > 0)
            mudFrame = 0;
        for(int i = 0; i < 3; i++)
        {
            mudLeftSprite.draw(graphics, mudPositions[i][0] - mudLeftSprite.width(0) - cameraX, mudPositions[i][1] - (mudLeftSprite.height(0) >> 1) - cameraY, 0, mudFrame, 20, 0);
            mudRightSprite.draw(graphics, mudPositions[i][0] - cameraX, mudPositions[i][1] - (mudRightSprite.height(0) >> 1) - cameraY, 0, mudFrame, 20, 0);
        }

        // Upright sprites clip to clipHeight; landscape ones clip to the full canvas.
        if(screenMode != 1 && screenMode != 2)
            graphics.setClip(0, 0, 240, clipHeight);
        else
            graphics.setClip(0, 0, 240, 320);
        // The outline colour comes first; the marking colour is then picked by weather.
        graphics.setColor(8959352);
        drawPolyline(graphics, pitchOutline, 0, 14);
        if(weather == 0)
            graphics.setColor(12249238);
        else
            graphics.setColor(10933378);
        drawPolyline(graphics, pitchLineA, 0, 14);
        drawPolyline(graphics, pitchLineB, 0, 8);
        drawPolyline(graphics, pitchLineC, 0, 8);
        drawPolyline(graphics, pitchLineD, 0, 8);
        drawPolyline(graphics, pitchLineE, 0, 8);
        graphics.setColor(8959352);
        // The first two arcs use the outline colour and the rest the marking colour. For outlines,
        // landscape modes swap width and height and turn the start angle by 90 or 270 degrees;
        // only upright outlines are culled.
        for(int arc = 0; arc < 10; arc++)
        {
            if(arc == 2)
                if(weather == 0)
                    graphics.setColor(12249238);
                else
                    graphics.setColor(10933378);
            // Arcs come from arcCentres (centres), arcSizes and arcAngles (start, sweep). The
            // first 7 are outlines and the last 3 are filled.
            int ax = arcCentres[arc << 1] - (arcSizes[arc << 1] >> 1);
            int ay = arcCentres[(arc << 1) + 1] - (arcSizes[(arc << 1) + 1] >> 1);
            int aw = arcSizes[arc << 1];
            int ah = arcSizes[(arc << 1) + 1];
            int start = arcAngles[arc << 1];
            int sweep = arcAngles[(arc << 1) + 1];
            if(arc < 7)
            {
                if(screenMode != 1 && screenMode != 2)
                {
                    if(ax + aw >= cameraX && ax <= cameraX + 240 && ay + aw >= cameraY && ay <= cameraY + clipHeight)
                        graphics.drawArc(ax - cameraX, ay - cameraY, aw, ah, start, sweep);
                } else
                if(screenMode == 1)
                {
                    int rotStart = ((start + 360) - 90) % 360;
                    graphics.drawArc(240 - (ay - cameraY) - ah, ax - cameraX, ah, aw, rotStart, sweep);
                } else
                {
                    int rotStart = ((start + 360) - 270) % 360;
                    graphics.drawArc(ay - cameraY, 320 - (ax - cameraX) - aw, ah, aw, rotStart, sweep);
                }
            } else
            if(screenMode != 1 && screenMode != 2)
                graphics.fillArc(ax - cameraX, ay - cameraY, aw, ah, start, sweep);
            else
            if(screenMode == 1)
                graphics.fillArc(240 - (ay - cameraY) - ah, ax - cameraX, ah, aw, start, sweep);
            else
                graphics.fillArc(ay - cameraY, 320 - (ax - cameraX) - aw, ah, aw, start, sweep);
        }

        for(int i = 0; i < 256; i += 4)
            if(skidmarkSlots[i] >= 0)
            {
                int sx = skidmarkSlots[i] - cameraX;
                int sy = skidmarkSlots[i + 1] - cameraY;
                if(sx >= -skidmarkHalfWidth && sx <= screenW + skidmarkHalfWidth && sy >= -skidmarkHalfWidth && sy <= screenH + skidmarkHalfWidth)
                {
                    int side = skidmarkSideB;
                    // Marks above screen row 96 use one palette and those below use the other.
                    // addSkidmark refuses marks within 16 px of row 96, so no mark straddles the
                    // change.
                    if(skidmarkSlots[i + 1] > 96)
                        side = skidmarkSideA;
                    skidmarkSprite.draw(graphics, skidmarkSlots[i] - cameraX, skidmarkSlots[i + 1] - cameraY, skidmarkSlots[i + 3], side, 3, skidmarkSlots[i + 2]);
                }
            }

        // Crosshair frame 1 marks the aim point on the ground, beneath the sprites; frame 0 is
        // drawn at its height after them.
        if((PlayerState.phase == 1024 && PlayerState.subPhase == 16384 || PlayerState.phase == 8192 && PlayerState.isAiming()) && (SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
        {
            projectWorld(PlayerState.aimTarget[0], PlayerState.aimTarget[1], 0);
            projected[0] -= cameraX;
            projected[1] -= cameraY;
            if(screenMode != 1 && screenMode != 2)
                graphics.setClip(0, 0, 240, clipHeight);
            else
                graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711935);
            crosshairSprite.draw(graphics, projected[0], projected[1], 1, 0, 3, 0);
        }
        // Net and corner shadows are drawn at fixed projected spots, under every sprite.
        netShadowSprite.draw(graphics, 260 - cameraX, 243 - cameraY, 0, 0, 20, 0);
        netShadowSprite.draw(graphics, 1817 - cameraX, 243 - cameraY, 1, 0, 20, 0);
        for(int i = 0; i < 4; i++)
            cornerShadowSprite.draw(graphics, cornerPos[i][0] - cameraX, cornerPos[i][1] - cameraY, i, 0, 20, 0);

        // Ad boards run down both sides, stepping 36 px outward per 71 px down. The left side
        // cycles frames 0-3 and the right side frames 4-7.
        int leftX = 398;
        int rightX = 1783;
        int boardY = -14;
        int board = 0;
        while(boardY < mapHeight << 4) 
        {
            adboardSprite.draw(graphics, leftX - cameraX, boardY - cameraY, board, 0, 20, 0);
            adboardSprite.draw(graphics, rightX - cameraX, boardY - cameraY, board + 4, 0, 20, 0);
            leftX -= 36;
            rightX += 36;
            boardY += 71;
            board++;
            board &= 3;
        }
        if(!replaying)
        {
            // Live pass 1: ground shadows of airborne players, setting markerHit and recording
            // type-1 records.
            for(int team = 0; team < 2; team++)
            {
                for(int p = 0; p < 11; p++)
                    markerHit[team][p] = false;

            }

            for(int s = 0; s < markerSlotCount; s++)
            {
                byte idx;
                if((idx = markerSlot[s]) >= 0 && markerInfo[idx][0] == 1)
                {
                    int player[];
                    pickFrame(player = SquadData.players[markerInfo[idx][1]][markerInfo[idx][2]]);
                    int shadowFrame = 0;
                    if(player[51] == 16 || player[51] == 27)
                        shadowFrame = 1 + ((7 + (player[17] + 16 >> 5) & 7) << 3) + player[50] & 7;
                    if(screenMode != 1 && screenMode != 2)
                        graphics.setClip(0, 0, 240, clipHeight);
                    else
                        graphics.setClip(0, 0, 240, 320);
                    shadowSprite.draw(graphics, (markerPos[markerInfo[idx][3]][0] - shadowSprite.width(shadowFrame)) + 4, (markerPos[markerInfo[idx][3]][1] - shadowSprite.height(shadowFrame)) + 2, shadowFrame, 0, 20, 0);
                    markerHit[markerInfo[idx][1]][markerInfo[idx][2]] = true;
                    if(recordingOn && GameCanvas.gameState != 7)
                    {
                        replayBuffer[replayWrite] = 512;
                        replayBuffer[replayWrite + 1] = (short)markerPos[markerInfo[idx][3]][0];
                        replayBuffer[replayWrite + 2] = (short)markerPos[markerInfo[idx][3]][1];
                        replayBuffer[replayWrite + 3] = (short)shadowFrame;
                        replayWrite = (replayWrite + 4) % 2880;
                    }
                }
            }

            // Pass 2: ground shadows for players and the linesman not already shadowed in pass 1.
            for(int s = 0; s < markerSlotCount; s++)
            {
                byte idx;
                if((idx = markerSlot[s]) >= 0 && (markerInfo[idx][0] == 0 || markerInfo[idx][0] == 12) && !markerHit[markerInfo[idx][1]][markerInfo[idx][2]])
                {
                    int player[];
                    pickFrame(player = SquadData.players[markerInfo[idx][1]][markerInfo[idx][2]]);
                    int shadowFrame = 0;
                    if(player[51] == 16 || player[51] == 27)
                        shadowFrame = 1 + ((7 + (player[17] + 16 >> 5) & 7) << 3) + player[50] & 7;
                    if(screenMode != 1 && screenMode != 2)
                        graphics.setClip(0, 0, 240, clipHeight);
                    else
                        graphics.setClip(0, 0, 240, 320);
                    shadowSprite.draw(graphics, (markerPos[markerInfo[idx][3]][0] - shadowSprite.width(shadowFrame)) + 4, (markerPos[markerInfo[idx][3]][1] - shadowSprite.height(shadowFrame)) + 2, shadowFrame, 0, 20, 0);
                }
            }

            // Pass 3 draws everything else bucket by bucket, back to front, and records each
            // sprite.
            for(int s = 0; s < markerSlotCount; s++)
            {
                byte idx;
                if((idx = markerSlot[s]) < 0)
                    continue;
                if(markerInfo[idx][0] != 0 && markerInfo[idx][0] != 12)
                {
                    if(markerInfo[idx][0] == 2)
                    {
                        if(screenMode != 1 && screenMode != 2)
                            graphics.setClip(0, 0, 240, clipHeight);
                        else
                            graphics.setClip(0, 0, 240, 320);
                        // The ball is hidden while flagged 0x20000. It writes two records: the
                        // shadow position with the owner (player [54] << 1 | team bit), then the
                        // ball's screen position with its spin frame.
                        if((SquadData.ball[10] & 0x20000) == 0)
                        {
                            if(recordingOn && GameCanvas.gameState != 7)
                            {
                                replayBuffer[replayWrite] = (short)(markerInfo[idx][0] << 9);
                                replayBuffer[replayWrite + 1] = (short)markerPos[markerInfo[idx][3]][0];
                                replayBuffer[replayWrite + 2] = (short)markerPos[markerInfo[idx][3]][1];
                                int owner = SquadData.players[SquadData.ball[14] & 1][SquadData.ball[14] >> 1][54] << 1 | SquadData.ball[14] & 1;
                                replayBuffer[replayWrite + 3] = (short)owner;
                                replayWrite = (replayWrite + 4) % 2880;
                            }
                            shadowSprite.draw(graphics, markerPos[markerInfo[idx][3]][0] - (shadowSprite.width(64) >> 1) - 2, (markerPos[markerInfo[idx][3]][1] - shadowSprite.height(64)) + 1, 64, 0, 20, 0);
                            projectWorld(SquadData.ball[0], SquadData.ball[1], SquadData.ball[2]);
                            projected[0] -= cameraX;
                            projected[1] -= cameraY;
                            projected[0] -= 3;
                            projected[1] -= 5;
                            // Ball frame 0-3 comes from spin bits 2-3. Frames are 7 px rows that
                            // continue in a second column once frame × 7 exceeds the image height.
                            playerFrame = SquadData.ball[13] >> 2 & 3;
                            if(recordingOn && GameCanvas.gameState != 7)
                            {
                                replayBuffer[replayWrite] = (short)(markerInfo[idx][0] << 9);
                                replayBuffer[replayWrite + 1] = (short)projected[0];
                                replayBuffer[replayWrite + 2] = (short)projected[1];
                                replayBuffer[replayWrite + 3] = (short)playerFrame;
                                replayWrite = (replayWrite + 4) % 2880;
                            }
                            int srcX = playerFrame * 7 > ballImage.getHeight() ? 7 : 0;
                            int srcY = playerFrame * 7 > ballImage.getHeight() ? playerFrame * 7 - ballImage.getHeight() : playerFrame * 7;
                            drawImageRegion(graphics, ballImage, projected[0], projected[1], 7, 7, srcX, srcY);
                        }
                    } else
                    if(markerInfo[idx][0] != 4 && markerInfo[idx][0] != 5 && markerInfo[idx][0] != 6)
                    {
                        if(markerInfo[idx][0] >= 7 && markerInfo[idx][0] <= 10)
                        {
                            // Word 1 records the wobble frame, or -1 when the net is still.
                            drawGoalNets(graphics, markerInfo[idx][0] - 7, false);
                            if(recordingOn && GameCanvas.gameState != 7)
                            {
                                replayBuffer[replayWrite] = (short)(markerInfo[idx][0] << 9);
                                if(netWobbling)
                                    replayBuffer[replayWrite + 1] = (short)netWobbleFrames[goalSide][netAnimFrame];
                                else
                                    replayBuffer[replayWrite + 1] = -1;
                                replayBuffer[replayWrite + 2] = 0;
                                replayBuffer[replayWrite + 3] = 0;
                                replayWrite = (replayWrite + 4) % 2880;
                            }
                        } else
                        if(markerInfo[idx][0] >= 13 && markerInfo[idx][0] <= 16)
                        {
                            drawCornerFlag(graphics, markerInfo[idx][0] - 13);
                            if(recordingOn && GameCanvas.gameState != 7)
                            {
                                replayBuffer[replayWrite] = (short)(markerInfo[idx][0] << 9);
                                replayBuffer[replayWrite + 1] = 0;
                                replayBuffer[replayWrite + 2] = 0;
                                replayBuffer[replayWrite + 3] = 0;
                                replayWrite = (replayWrite + 4) % 2880;
                            }
                        }
                    } else
                    {
                        // Pointer kinds 4-6 draw nothing here; they only store their anchor for
                        // the pointer pass.
                        nameSlotPos[markerInfo[idx][0] - 4 << 1] = (short)markerPos[markerInfo[idx][3]][0];
                        nameSlotPos[(markerInfo[idx][0] - 4 << 1) + 1] = (short)markerPos[markerInfo[idx][3]][1];
                    }
                } else
                {
                    int player[];
                    if(markerInfo[idx][0] == 0)
                        player = SquadData.players[markerInfo[idx][1]][markerInfo[idx][2]];
                    else
                        player = SquadData.officials[SquadData.linesmanIndex];
                    int frame = pickFrame(player);
                    int keeper = 0;
                    if(markerInfo[idx][2] == 0)
                        keeper = 1;
                    // look packs the team (bit 8), the sprite group from animTable[1] (bits 6-7),
                    // the keeper slot (bit 5) and fields of player[44] (bits 0-4);
                    // drawPlayerSprite unpacks it.
                    int look = (markerInfo[idx][1] & 1) << 8 | (animTable[player[51]][1] & 3) << 6 | (keeper & 1) << 5 | (player[44] >> 3 & 3) << 3 | (player[44] >> 1 & 3) << 1 | player[44] & 1;
                    if(screenMode != 1 && screenMode != 2)
                        graphics.setClip(0, 0, 240, clipHeight);
                    else
                        graphics.setClip(0, 0, 240, 320);
                    boolean hasBall = (player[10] & 0x2000) != 0;
                    // Player sprites are anchored 24 px left of and 48 px above the foot point.
                    drawPlayerSprite(graphics, markerPos[markerInfo[idx][3]][0] - 24, markerPos[markerInfo[idx][3]][1] - 48, frame, look, hasBall);
                    if(recordingOn && GameCanvas.gameState != 7)
                    {
                        // Keeper-slot records get type 11 (0x1600 >> 9) and the rest type 0. Word
                        // 3 packs frame << 2, the has-ball bit, and whether an airborne shadow was
                        // drawn.
                        if(markerInfo[idx][2] == 0)
                            replayBuffer[replayWrite] = (short)(0x1600 | look & 0x1ff);
                        else
                            replayBuffer[replayWrite] = (short)(0 | look & 0x1ff);
                        replayBuffer[replayWrite + 1] = (short)markerPos[markerInfo[idx][3]][0];
                        replayBuffer[replayWrite + 2] = (short)markerPos[markerInfo[idx][3]][1];
                        replayBuffer[replayWrite + 3] = (short)(frame << 2 | ((player[10] & 0x2000) != 0 ? 1 : 0) << 1 | (markerHit[markerInfo[idx][1]][markerInfo[idx][2]] ? 1 : 0));
                        replayWrite = (replayWrite + 4) % 2880;
                    }
                }
            }

        }
        drawManagerIcon(graphics, false);
        if((PlayerState.phase == 1024 && PlayerState.subPhase == 16384 || PlayerState.phase == 8192 && PlayerState.isAiming()) && (SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
        {
            projectWorld(PlayerState.aimTarget[0], PlayerState.aimTarget[1], PlayerState.aimTarget[2]);
            projected[0] -= cameraX;
            projected[1] -= cameraY;
            if(screenMode != 1 && screenMode != 2)
                graphics.setClip(0, 0, 240, clipHeight);
            else
                graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711935);
            crosshairSprite.draw(graphics, projected[0], projected[1], 0, 0, 3, 0);
        }
        // Crowd flags hang above the world top; flags left of x 1456 use palette 0 and the rest
        // palette 1.
        if(PlayerState.phase != 2 && PlayerState.matchMode != 5)
        {
            for(int i = 0; i < 64; i++)
            {
                int side;
                if(crowdFlagPos[i][0] < 1456)
                    side = 0;
                else
                    side = 1;
                crowdFlagSprite.draw(graphics, crowdFlagPos[i][0] - cameraX, -cameraY - crowdFlagPos[i][1], crowdFlagPos[i][2], side, 36, 0);
            }

        }
        // The tunnel art appears only while minutes is 0.
        if(PlayerState.minutes == 0 && PlayerState.matchMode != 5)
            drawImageRegion(graphics, tunnelImage, 1086 - cameraX, -167 - cameraY, tunnelImage.getWidth(), tunnelImage.getHeight(), 0, 0);
        // Confetti shows in phase 1 sub-phases 4096 and 1, drawing confettiLife >> 8 pieces.
        if(!replaying && PlayerState.matchMode != 5 && !replaying && PlayerState.phase == 1 && (PlayerState.subPhase == 4096 || PlayerState.subPhase == 1) && (confettiEnabled || confettiOn))
        {
            if(screenMode != 1 && screenMode != 2)
                graphics.setClip(0, 0, 240, clipHeight);
            else
                graphics.setClip(0, 0, 240, 320);
            int n = 0;
            int pos = 0;
            while(n < confettiLife >> 8) 
            {
                int size;
                // Size phases 0-2 give heights 3 down to 1. Phases 3-5 give 0 up to 2, in the base
                // colour plus 3355443.
                if(confettiData[pos + 3] < 3)
                {
                    size = 3 - confettiData[pos + 3];
                    graphics.setColor(confettiData[pos + 2]);
                } else
                {
                    size = confettiData[pos + 3] - 3;
                    graphics.setColor(confettiData[pos + 2] + 3355443);
                }
                // Positions wrap onto the screen relative to the camera; & 0xffff keeps the value
                // non-negative before the modulo.
                int px = (confettiData[pos] - cameraX & 0xffff) % 240;
                int py = (confettiData[pos + 1] - cameraY & 0xffff) % 320 - size >> 1;
                if(screenMode != 1 && screenMode != 2)
                    graphics.fillRect(px, py, 3, size);
                else
                if(screenMode == 1)
                    graphics.fillRect(240 - py, px, size, 3);
                else
                    graphics.fillRect(py, 320 - px, size, 3);
                // Pieces beyond world x 240 or y 320 respawn at random.
                if(confettiData[pos] > 240 || confettiData[pos + 1] > 320)
                {
                    confettiData[pos] = 240 * (RandomUtil.next() & 0xff) >> 8;
                    confettiData[pos + 1] = 320 * (RandomUtil.next() & 0xff) >> 8;
                }
                n++;
                pos += 4;
            }
        }
        if(PlayerState.matchMode != 5 && weather > 0)
        {
            if(screenMode != 1 && screenMode != 2)
                graphics.setClip(0, 0, 240, clipHeight);
            else
                graphics.setClip(0, 0, 240, 320);
            // The colour band comes from the streak's world y: above 0, between 0 and 96, or below
            // 96. Each streak is drawn as four segments with one colour each.
            for(int i = 0; i < 100; i++)
            {
                int band;
                if(cameraY + rainY[i] < 0)
                    band = 0;
                else
                if(cameraY + rainY[i] < 96)
                    band = 1;
                else
                    band = 2;
                for(int seg = 0; seg < 4; seg++)
                {
                    int x1;
                    int x2 = (x1 = rainX[i] - (rainStepX[rainLayer[i]] * seg >> 2)) - (rainStepX[rainLayer[i]] >> 2);
                    int y1;
                    int y2 = ((y1 = rainY[i] + (rainStepY[rainLayer[i]] * seg >> 2)) + (rainStepY[rainLayer[i]] >> 2)) - 1;
                    graphics.setColor(rainPalette[band][seg]);
                    if(screenMode != 1 && screenMode != 2)
                        graphics.drawLine(x1, y1, x2, y2);
                    else
                    if(screenMode == 1)
                        graphics.drawLine(240 - y1, x1, 240 - y2, x2);
                    else
                        graphics.drawLine(y1, 320 - x1, y2, 320 - x2);
                }

            }

            rainCamX = cameraX;
        }
        // Draws the offside line across the pitch width at world y markerY, from x 0 to 16942.
        if(replaying && PlayerState.phase == 524288)
        {
            graphics.setColor(16711680);
            projectWorld(0, markerY, 0);
            arcScratch[0] = projected[0];
            arcScratch[1] = projected[1];
            projectWorld(16942, markerY, 0);
            arcScratch[2] = projected[0];
            arcScratch[3] = projected[1];
            drawPolyline(graphics, arcScratch, 0, 4);
        }
        // Plays back the current frame: reads records until the next frame marker and leaves
        // replayRead on that marker.
        if(replaying && PlayerState.matchMode != 5 && replayBuffer != null)
        {
            while(replayBuffer[replayRead] != -32768) 
            {
                // Type 1 is an airborne shadow, centred on the stored point.
                if((replayEvent = replayBuffer[replayRead] >> 9 & 0x7f) == 1)
                {
                    short sx = replayBuffer[replayRead + 1];
                    short sy = replayBuffer[replayRead + 2];
                    playerFrame = replayBuffer[replayRead + 3];
                    shadowSprite.draw(graphics, sx - (shadowSprite.width(playerFrame) >> 1) - 4, sy - (shadowSprite.height(playerFrame) >> 1) - 2, playerFrame, 0, 20, 0);
                } else
                if(replayEvent != 0 && replayEvent != 11)
                {
                    // Type 2 spans two records: the ball shadow with its owner, then the ball
                    // position with its frame. The frame lookup is the same two-column one as
                    // live, with the height fixed at 80.
                    if(replayEvent == 2)
                    {
                        short sx = replayBuffer[replayRead + 1];
                        short sy = replayBuffer[replayRead + 2];
                        replayLastShot = replayBuffer[replayRead + 3] >> 1;
                        replayLastSlot = replayBuffer[replayRead + 3] & 1;
                        shadowSprite.draw(graphics, sx - (shadowSprite.width(64) >> 1) - 2, (sy - shadowSprite.height(64)) + 1, 64, 0, 20, 0);
                        replayRead = (replayRead + 4) % 2880;
                        short bx = replayBuffer[replayRead + 1];
                        short by = replayBuffer[replayRead + 2];
                        int srcX = (playerFrame = replayBuffer[replayRead + 3]) * 7 > 80 ? 7 : 0;
                        int srcY = playerFrame * 7 > 80 ? playerFrame * 7 - 80 : playerFrame * 7;
                        drawImageRegion(graphics, ballImage, bx, by, 7, 7, srcX, srcY);
                    } else
                    if(replayEvent >= 7 && replayEvent <= 10)
                        drawGoalNets(graphics, replayEvent - 7, true);
                    else
                    if(replayEvent >= 13 && replayEvent <= 16)
                        drawCornerFlag(graphics, replayEvent - 13);
                } else
                {
                    // Types 0 and 11 are players. The ground shadow is skipped when bit 0 says an
                    // airborne shadow record exists. The shadow frame is the recorded frame's
                    // offset into animation 16, direction 7, when it falls in that range.
                    try
                    {
                        int look = replayBuffer[replayRead] & 0x1ff;
                        short sx = replayBuffer[replayRead + 1];
                        short sy = replayBuffer[replayRead + 2];
                        playerFrame = replayBuffer[replayRead + 3] >> 2;
                        boolean hasBall = (replayBuffer[replayRead + 3] >> 1 & 1) == 1;
                        int airborne = (replayBuffer[replayRead + 3] & 1) == 1 ? 1 : 0;
                        replayFieldA = 0;
                        if(playerFrame >= animFrames[16][7][0] && playerFrame < animFrames[16][7][0] + 8 * animTable[16][6])
                            replayFieldA = playerFrame - animFrames[16][7][0];
                        if(airborne == 0)
                            shadowSprite.draw(graphics, sx - (shadowSprite.width(replayFieldA) >> 1) - 4, sy - (shadowSprite.height(replayFieldA) >> 1) - 2, replayFieldA, 0, 20, 0);
                        drawPlayerSprite(graphics, sx - 24, sy - 48, playerFrame, look, hasBall);
                    }
                    catch(Exception _ex) { }
                }
                replayRead = (replayRead + 4) % 2880;
            }
        }
        // Replay HUD: blinking icon, stippled box with key hints, title, owner name, clock,
        // buttons and progress bar.
        if(GameCanvas.gameState != 7 && replaying && PlayerState.matchMode != 5)
        {
            graphics.setClip(0, 0, 240, 320);
            int iconY = 3;
            if(screenMode == 2)
                iconY += 16;
            // The icon shows for 5 of every 10 frames.
            if(frameCounter % 10 < 5)
                replayIcons.draw(graphics, 3, iconY, 1, 0, 0, 0);
            graphics.setColor(14150087);
            int boxTop = screenH - 17 - 2 - 39;
            int boxBottom = screenH - 17 - 1;
            int boxRight = screenW - 6;
            if(screenMode != 1 && screenMode != 2)
            {
                graphics.setClip(6, boxTop, boxRight - 6, boxBottom - boxTop);
                for(int x = 6; x < boxRight; x += stippleImage.getWidth())
                {
                    for(int y = boxTop; y < boxBottom; y += stippleImage.getHeight())
                        graphics.drawImage(stippleImage, x, y, 20);

                }

                graphics.drawRect(6, boxTop, boxRight - 6 - 1, boxBottom - boxTop - 1);
            } else
            if(screenMode == 1)
            {
                graphics.setClip(240 - boxBottom, 6, boxBottom - boxTop, boxRight - 6);
                for(int x = 240 - boxBottom; x < (240 - boxTop) + boxBottom; x += stippleImage.getWidth())
                {
                    for(int y = 6; y < boxRight; y += stippleImage.getHeight())
                        graphics.drawImage(stippleImage, x, y, 20);

                }

                graphics.drawRect(240 - boxBottom, 6, boxBottom - boxTop - 1, boxRight - 6 - 1);
            } else
            {
                graphics.setClip(boxTop, 6, boxBottom - boxTop, boxRight - 6);
                for(int x = boxTop; x < boxBottom; x += stippleImage.getWidth())
                {
                    for(int y = 6; y < boxRight; y += stippleImage.getHeight())
                        graphics.drawImage(stippleImage, x, y, 20);

                }

                graphics.drawRect(boxTop, 6, boxBottom - boxTop - 1, boxRight - 6 - 1);
            }
            TextBuffer rewindKey;
            // Key hints depend on orientation: 4 and 6 upright, 2 and 8 in mode 1, 8 and 2 in mode
            // 2.
            if(screenMode != 1 && screenMode != 2)
                rewindKey = new TextBuffer("4");
            else
            if(screenMode == 1)
                rewindKey = new TextBuffer("2");
            else
                rewindKey = new TextBuffer("8");
            MenuScreen.drawText(graphics, screenW - 5 - 1 - 9 - 48 + (replayButtons.width(0) >> 1), screenH - 17 - 1 - 39 - 3, 1, rewindKey, 1, 5, 17);
            TextBuffer pauseKey = new TextBuffer("5");
            MenuScreen.drawText(graphics, screenW - 5 - 1 - 6 - 32 + (replayButtons.width(0) >> 1), screenH - 17 - 1 - 39 - 3, 1, pauseKey, 1, 5, 17);
            TextBuffer forwardKey;
            if(screenMode != 1 && screenMode != 2)
                forwardKey = new TextBuffer("6");
            else
            if(screenMode == 1)
                forwardKey = new TextBuffer("8");
            else
                forwardKey = new TextBuffer("2");
            MenuScreen.drawText(graphics, screenW - 5 - 1 - 3 - 16 + (replayButtons.width(0) >> 1), screenH - 17 - 1 - 39 - 3, 1, forwardKey, 1, 5, 17);
            // forwardKey is then reused to hold text 0 of table 340, drawn as the title.
            MenuScreen.getText(forwardKey, 340, 0);
            int titleY = screenH - 17 - 1 - 39 - 3;
            MenuScreen.drawText(graphics, 14, titleY, 1, forwardKey, forwardKey.length, 5, 20);
            if(replayLastSlot >= 0 && replayLastShot >= 0)
            {
                // The name comes from the owner's team name set, at the stored player index times
                // 3.
                int nameSet = replayLastSlot == PlayerState.humanTeam() ? 0 : MenuScreen.awayNameOffset;
                char name[] = MenuScreen.playerNames[nameSet][replayLastShot * 3];
                TextBuffer nameText = MenuScreen.toText(name, 0, -1);
                MenuScreen.drawText(graphics, 14, screenH - 17 - 1 - 13 - 3, 1, nameText, nameText.length, 5, 20);
            }
            scoreDigitsA.setChar(0, ' ');
            // The minute is replayScoreA plus the period's start, written as three digits when 100
            // or more.
            if(replayScoreA + PlayerState.periodStart[PlayerState.period] >= 100)
            {
                scoreDigitsA.setChar(0, (char)((replayScoreA + PlayerState.periodStart[PlayerState.period]) / 100 + 48));
                scoreDigitsA.setChar(1, (char)((replayScoreA + PlayerState.periodStart[PlayerState.period] - 100) / 10 + 48));
            } else
            {
                scoreDigitsA.setChar(1, (char)((replayScoreA + PlayerState.periodStart[PlayerState.period]) / 10 + 48));
            }
            scoreDigitsA.setChar(2, (char)((replayScoreA + PlayerState.periodStart[PlayerState.period]) % 10 + 48));
            scoreDigitsA.setChar(4, (char)(replayScoreB / 10 + 48));
            scoreDigitsA.setChar(5, (char)(replayScoreB % 10 + 48));
            MenuScreen.drawText(graphics, screenW - 14, screenH - 17 - 1 - 13 - 3, 1, scoreDigitsA, scoreDigitsA.length, 5, 24);
            int rewindFrame;
            if(!replayPauseFlag)
                rewindFrame = 0;
            else
                rewindFrame = 3;
            replayButtons.draw(graphics, screenW - 5 - 1 - 9 - 48, screenH - 17 - 1 - 26, rewindFrame, 0, 0, 0);
            int playFrame;
            if(replayPlaying)
                playFrame = 1;
            else
                playFrame = 4;
            replayButtons.draw(graphics, screenW - 5 - 1 - 6 - 32, screenH - 17 - 1 - 26, playFrame, 0, 0, 0);
            int forwardFrame;
            if(!replaySkipFlag)
                forwardFrame = 2;
            else
                forwardFrame = 5;
            replayButtons.draw(graphics, screenW - 5 - 1 - 3 - 16, screenH - 17 - 1 - 26, forwardFrame, 0, 0, 0);
            int barY = (screenH - 17 - 1 - 26) + 1;
            int barW = screenW - 77;
            graphics.setColor(16777215);
            if(screenMode != 1 && screenMode != 2)
                graphics.drawRect(10, barY, barW, 8);
            else
            if(screenMode == 1)
                graphics.drawRect(240 - barY - 8, 10, 8, barW);
            else
                graphics.drawRect(barY, 310 - barW, 8, barW);
            // Shorts played since replayStart, wrapped around the ring, mapped onto barW in
            // 1/10000 steps. With barW 163 and 1440 shorts played: 163 × 10000 / 2880 = 565, and
            // 1440 × 565 / 10000 = 81, so the mark is at x 91.
            int played;
            if((played = replayRead - replayStart) < 0)
                played = (2880 - replayStart) + replayRead;
            int markX = 10 + (played * ((barW * 10000) / 2880)) / 10000;
            if(screenMode != 1 && screenMode != 2)
                graphics.fillRect(markX, barY, 1, 8);
            else
            if(screenMode == 1)
                graphics.fillRect(240 - barY - 8, markX, 8, 1);
            else
                graphics.fillRect(barY, 320 - markX, 8, 1);
            // When replayPlaying is false, replayWrite moves to the next frame marker, so the next
            // update shows the next frame. When it is true, the same frame is shown again unless
            // the controls moved it.
            if(!replayPlaying)
                replayWrite = replayRead;
        }
        // In matchMode 5, the mode state opens dialogs: state 1 shows message 578 with
        // ModeState.value, state 4 shows message 508 once, and states 6 and 7 open screen 14.
        if(GameCanvas.gameState != 7 && PlayerState.matchMode == 5)
            if(ModeState.state == 1)
            {
                MenuScreen.dialogArgs[2] = 578;
                MenuScreen.dialogArgs[3] = ModeState.value;
                MenuScreen.openScreen(5);
                MenuScreen.dirty = 1;
            } else
            if(ModeState.state == 4 && MenuScreen.dialogArgs[2] != 508)
            {
                MenuScreen.dialogArgs[2] = 508;
                MenuScreen.dialogArgs[3] = 0;
                MenuScreen.openScreen(5);
                MenuScreen.dirty = 1;
            } else
            if(ModeState.state == 6 || ModeState.state == 7)
            {
                MenuScreen.openScreen(14);
                MenuScreen.dirty = 1;
            }
        // Everything below is live only; in replay, only the menu is drawn after the replay HUD.
        if(!replaying)
        {
            int barTop = -1;
            int barLeft = -1;
            // Skill bar for Handler.mode 1, anchored 30 px left of and 67 px above the controlled
            // player or the kicker.
            if(Handler.mode == 1)
            {
                if(SquadData.controlled != null)
                {
                    projectWorld(SquadData.controlled[0], SquadData.controlled[1], SquadData.controlled[2]);
                    projected[0] -= cameraX + 30;
                    projected[1] -= cameraY;
                    barLeft = projected[0];
                    barTop = projected[1];
                } else
                if(PlayerState.subPhase == 32768 || PlayerState.phase == 2048)
                {
                    projectWorld(PlayerState.kicker[0], PlayerState.kicker[1], 0);
                    projected[0] -= cameraX + 30;
                    projected[1] -= cameraY;
                    barLeft = projected[0];
                    barTop = projected[1];
                }
                int innerLeft = barLeft + 4;
                int innerRight = (barLeft + 60) - 4;
                if(screenMode != 1 && screenMode != 2)
                    graphics.setClip(0, 0, 240, clipHeight);
                else
                    graphics.setClip(0, 0, 240, 320);
                skillBarSprite.draw(graphics, barLeft, barTop - 67, 0, 0, 0, 0);
                skillBarSprite.draw(graphics, (barLeft + 60) - 4, barTop - 67, 3, 0, 0, 0);
                for(int x = innerLeft; x <= innerRight - 4; x += 4)
                    skillBarSprite.draw(graphics, x, barTop - 67, 1, 0, 0, 0);

                // Zone bounds and the cursor are scaled by 520/1000 and 490/1000, so a value of
                // 100 lands 52 px and 49 px into the bar.
                for(int zone = 0; zone < Handler.zoneCount; zone++)
                {
                    int zoneStart = innerLeft + (Handler.zones[zone << 1] * 520) / 1000;
                    int zoneEnd = innerLeft + (Handler.zones[(zone << 1) + 1] * 520) / 1000;
                    if(screenMode != 1 && screenMode != 2)
                        graphics.setClip(zoneStart, barTop - 67, zoneEnd - zoneStart, 12);
                    else
                    if(screenMode == 1)
                        graphics.setClip(240 - (barTop - 67) - 12, zoneStart, 12, zoneEnd - zoneStart);
                    else
                        graphics.setClip(barTop - 67, 320 - zoneStart - 12 - 4, 12, zoneEnd - zoneStart);
                    for(int x = zoneStart; x <= zoneEnd + 4; x += 4)
                        if(screenMode != 1 && screenMode != 2)
                            skillFillSprite.draw(graphics, x + 1, barTop - 67, 2, 0, 0, 0);
                        else
                        if(screenMode == 1)
                            skillFillSprite.draw(graphics, 240 - (barTop - 67) - 12, x + 1, 2, 0, 0, 5);
                        else
                            skillFillSprite.draw(graphics, barTop - 67, 320 - (x + 1) - 4, 2, 0, 0, 6);

                }

                if(screenMode != 1 && screenMode != 2)
                    graphics.setClip(0, 0, 240, clipHeight);
                else
                    graphics.setClip(0, 0, 240, 320);
                int cursor = (Handler.cursor * 490) / 1000;
                skillBarSprite.draw(graphics, barLeft + cursor + 4, barTop - 67, 4, 0, 0, 0);
            }
            // Pointers for the three anchors; none are drawn in phase 1 sub-phases with any bit of
            // 0x100f set.
            if(PlayerState.phase != 1 || (PlayerState.subPhase & 0x100f) == 0)
            {
                if(screenMode != 1 && screenMode != 2)
                    graphics.setClip(0, 0, 240, clipHeight);
                else
                    graphics.setClip(0, 0, 240, 320);
                for(int slot = 0; slot < 3; slot++)
                {
                    projected[0] = nameSlotPos[slot << 1];
                    projected[1] = nameSlotPos[(slot << 1) + 1];
                    if(projected[0] == -999 && projected[1] == -999 || GameCanvas.gameState == 7)
                        continue;
                    int pos[] = projected;
                    int colour = 0;
                    // Slot 0 (controlled) shows except in skill bar mode or phase 67108864. Slot 1
                    // (pass) uses colour 4 and slot 2 (run) colour 2, each only for an active team
                    // with flag value 2.
                    switch(slot)
                    {
                    case 0:
                        if(Handler.mode != 1 && PlayerState.phase != 67108864)
                            break;
                        continue;

                    case 1:
                        if(PlayerState.passTarget == null && PlayerState.passTargetAlt == null || (SquadData.teams[PlayerState.activeTeam][0] & 2) == 0)
                            continue;
                        colour = 4;
                        break;

                    case 2:
                        if(PlayerState.runTarget == null && PlayerState.runTargetAlt == null && PlayerState.runTargetThird == null || PlayerState.phase == 8192 || (SquadData.teams[PlayerState.activeTeam][0] & 2) == 0)
                            continue;
                        if(pos[0] < 0 && (PlayerState.phase == 67108864 || PlayerState.phase == 536870912) && PlayerState.runTargetThird != null)
                        {
                            pos[0] = PlayerState.runTargetThird[0];
                            pos[1] = PlayerState.runTargetThird[1];
                        }
                        colour = 2;
                        break;

                    default:
                        break;
                    }
                    boolean blink = false;
                    // No pointers in matchMode 3, in matchMode 1 period 4, or in phase 1 with
                    // sub-phase bits 0x1ea00.
                    if(PlayerState.matchMode == 3 || PlayerState.matchMode == 1 && PlayerState.period == 4 || PlayerState.phase == 1 && (PlayerState.subPhase & 0x1ea00) != 0)
                        continue;
                    if((SquadData.teams[PlayerState.activeTeam][0] & 2) == 2)
                    {
                        if((SquadData.ball[10] & 0x20) != 0)
                            continue;
                        if(PlayerState.highlightPass && (slot == 1 || slot == 2))
                        {
                            if(PlayerState.runTarget != null && slot == 1 && PlayerState.phase != 64)
                                continue;
                            blink = true;
                        }
                        if(PlayerState.phase != 67108864 && PlayerState.highlighted != null)
                        {
                            if(PlayerState.highlighted == PlayerState.passTarget && slot == 1)
                                blink = true;
                            if(PlayerState.highlighted == PlayerState.runTarget && slot == 2)
                                blink = true;
                        }
                    }
                    // On odd frames a blinking pointer alternates between colours 1 and 5.
                    if(blink && (frameCounter & 1) != 0)
                        if(subFlags[slot])
                        {
                            colour = 1;
                            subFlags[slot] = false;
                        } else
                        {
                            colour = 5;
                            subFlags[slot] = true;
                        }
                    if(slot == 1 || slot == 2)
                    {
                        int target[];
                        if(slot == 1)
                            target = PlayerState.passTarget;
                        else
                            target = PlayerState.runTarget;
                        if(target == null)
                            continue;
                        // Colour 3 applies in two cases: the target's y is below the opponents'
                        // offsideLines entry for a human team with flag bit value 1 under
                        // controlMode 1, or above it for a human team without that bit.
                        if(MenuScreen.controlMode == 1 && (SquadData.teams[PlayerState.humanTeam()][0] & 1) == 1 && target[1] < PlayerState.offsideLines[PlayerState.humanTeam() ^ 1] || (SquadData.teams[PlayerState.humanTeam()][0] & 1) == 0 && target[1] > PlayerState.offsideLines[PlayerState.humanTeam() ^ 1])
                            colour = 3;
                    }
                    // Moves from the foot point to just above the head.
                    pos[0] -= 12;
                    pos[1] -= 54;
                    int limitY = screenH;
                    int arrow = 0;
                    int pw = pointerSprite.width(0);
                    int ph = pointerSprite.height(0);
                    if(pos[0] < 0 && pos[1] < 0)
                        continue;
                    // clamp the pointer to the screen edge and pick the matching arrow
                    if(pos[0] < 0)
                    {
                        arrow++;
                        pos[0] = 0;
                        if(pos[1] < 0)
                            pos[1] = 0;
                        else
                        if(pos[1] > limitY - pw)
                            pos[1] = limitY - pw;
                    } else
                    if(pos[0] > screenW - ph)
                    {
                        arrow += 3;
                        pos[0] = screenW - ph - ph;
                        if(pos[1] < 0)
                            pos[1] = 0;
                        else
                        if(pos[1] > limitY - pw)
                            pos[1] = limitY - pw;
                    }
                    // Clamping at the top adds 2 to the arrow frame; clamping at the bottom only
                    // moves the pointer.
                    if(pos[1] < 0)
                    {
                        arrow += 2;
                        pos[1] = 0;
                    } else
                    if(pos[1] > limitY - ph)
                        pos[1] = limitY - ph - ph;
                    int player[] = null;
                    switch(slot)
                    {
                    case 0:
                        player = SquadData.controlled;
                        break;

                    case 1:
                        player = PlayerState.passTarget;
                        break;

                    case 2:
                        player = PlayerState.runTarget;
                        break;

                    default:
                        break;
                    }
                    if(player != null)
                    {
                        // Players whose name flags include 8 use arrow frame 4.
                        if((MenuScreen.playerNames[0][player[54] * 3 + 2][0] & 8) != 0)
                            arrow = 4;
                        pointerSprite.draw(graphics, pos[0], pos[1], arrow, colour, 0, 0);
                    }
                }

            }
            if(PlayerState.matchMode != 5)
            {
                // The scoreboard and name bar are hidden in phases with any bit of 0x40000088.
                if(GameCanvas.gameState != 7 && (PlayerState.phase & 0x40000088) == 0)
                {
                    if(PlayerState.matchMode != 2 && (PlayerState.phase != 1 || PlayerState.subPhase != 512 || PlayerState.humanTeam() != (SquadData.ball[14] & 1)))
                    {
                        if(PlayerState.phase != 1 || (PlayerState.subPhase & 0x1003) == 0)
                        {
                            graphics.setClip(0, 0, 240, 320);
                            if(screenMode != 1 && screenMode != 2)
                                scoreIcon.draw(graphics, 11, scoreBarY, 0, 0, 0, 0);
                            else
                            if(screenMode == 1)
                                scoreIcon.draw(graphics, 240 - scoreBarY - scoreIcon.height(0), 11, 0, 0, 0, 5);
                            else
                                scoreIcon.draw(graphics, scoreBarY, 309 - scoreIcon.width(0), 0, 0, 0, 6);
                            MenuScreen.drawText(graphics, 26, scoreTextY, 1, MenuScreen.teamShortNames[0], 3, 5, 20);
                            MenuScreen.drawText(graphics, 141, scoreTextY, 1, MenuScreen.teamShortNames[1], 3, 5, 20);
                            short homeGoals;
                            // A count of 10 or more is written as two digits.
                            if((homeGoals = SquadData.teams[0][6]) >= 10)
                            {
                                scoreDigitsB.setChar(0, (char)(homeGoals / 10 + 48));
                                scoreDigitsB.setChar(1, (char)((homeGoals - 10) + 48));
                            } else
                            {
                                scoreDigitsB.setChar(0, ' ');
                                scoreDigitsB.setChar(1, (char)(homeGoals + 48));
                            }
                            MenuScreen.drawText(graphics, 51, scoreTextY, 1, scoreDigitsB, 2, 5, 20);
                            short awayGoals;
                            if((awayGoals = SquadData.teams[1][6]) >= 10)
                            {
                                scoreDigitsB.setChar(0, (char)(awayGoals / 10 + 48));
                                scoreDigitsB.setChar(1, (char)((awayGoals - 10) + 48));
                            } else
                            {
                                scoreDigitsB.setChar(0, ' ');
                                scoreDigitsB.setChar(1, (char)(awayGoals + 48));
                            }
                            MenuScreen.drawText(graphics, 166, scoreTextY, 1, scoreDigitsB, 2, 5, 20);
                        }
                        if((PlayerState.phase != 1 || (PlayerState.subPhase & 0x1003) == 0) && PlayerState.matchMode != 3 && PlayerState.period != 4)
                        {
                            int minute;
                            if((minute = PlayerState.periodStart[PlayerState.period] + PlayerState.minutes) >= 100)
                            {
                                scoreDigitsA.setChar(0, (char)(minute / 100 + 48));
                                scoreDigitsA.setChar(1, (char)((minute - 100) / 10 + 48));
                            } else
                            {
                                scoreDigitsA.setChar(1, (char)(minute / 10 + 48));
                            }
                            scoreDigitsA.setChar(2, (char)(minute % 10 + 48));
                            scoreDigitsA.setChar(4, (char)(PlayerState.seconds / 10 + 48));
                            scoreDigitsA.setChar(5, (char)(PlayerState.seconds % 10 + 48));
                            MenuScreen.drawText(graphics, 83, scoreTextY, 1, scoreDigitsA, 6, 5, 20);
                        }
                    }
                    if(panelPhase == 5)
                    {
                        if(PlayerState.phase != 8 && PlayerState.phase != 1073741824 && (PlayerState.phase != 1 || (PlayerState.subPhase & 0x1003) == 0))
                        {
                            graphics.setClip(0, 0, 240, 320);
                            if(screenMode != 1 && screenMode != 2)
                                nameBarSprite.draw(graphics, 11, nameBarY, 0, 0, 0, 0);
                            else
                            if(screenMode == 1)
                                nameBarSprite.draw(graphics, 240 - nameBarY - nameBarSprite.height(0), 11, 0, 0, 0, 5);
                            else
                                nameBarSprite.draw(graphics, nameBarY, 309 - nameBarSprite.width(0), 0, 0, 0, 6);
                        }
                        int nameTeam = PlayerState.humanTeam();
                        int shown[];
                        // Shows the controlled player or the run target; in matchMode 3 and phase
                        // 1024, the penalty taker is named from penaltyTeam.
                        if(PlayerState.matchMode != 3 && PlayerState.phase != 1024)
                        {
                            if(SquadData.controlled != null)
                                shown = SquadData.controlled;
                            else
                                shown = PlayerState.runTarget;
                        } else
                        {
                            shown = PlayerState.penaltyTaker;
                            nameTeam = PlayerState.penaltyTeam;
                        }
                        // In passing phases the pass target takes over the name bar.
                        if((PlayerState.phase & 0x20) != 0 || (PlayerState.phase & 0x40) != 0 && (PlayerState.subPhase & 0x40000) != 0 || (PlayerState.phase & 0x2000) != 0 && !PlayerState.isAiming() && PlayerState.passTarget != null)
                            shown = PlayerState.passTarget;
                        boolean noPlayer = false;
                        if(shown == null)
                            if((PlayerState.phase & 0x2400c300) == 0 && (PlayerState.phase != 1 || (PlayerState.subPhase & 0x30) == 0) || (SquadData.teams[PlayerState.activeTeam][0] & 2) != 2)
                                noPlayer = true;
                            else
                                shown = SquadData.players[PlayerState.humanTeam()][0];
                        if(PlayerState.phase != 8 && PlayerState.phase != 1073741824 && (shown != null || (SquadData.teams[PlayerState.activeTeam][0] & 2) == 2 && PlayerState.subPhase == 262144 || PlayerState.matchMode == 3 || PlayerState.phase == 1024) && (PlayerState.phase != 1 || (PlayerState.subPhase & 0x1003) == 0) && !noPlayer)
                        {
                            int nameSet = nameTeam == PlayerState.humanTeam() ? 0 : MenuScreen.awayNameOffset;
                            char name[] = MenuScreen.playerNames[nameSet][shown[54] * 3];
                            TextBuffer nameText = MenuScreen.toText(name, 0, -1);
                            MenuScreen.drawText(graphics, 54, nameTextY, 1, nameText, nameText.length, 5, 20);
                            int positionLen = MenuScreen.getText(nameText, MenuScreen.positionTextIds[SquadData.teams[0][4]][shown[13]] + 40, 0);
                            MenuScreen.drawText(graphics, 26, nameTextY, 1, nameText, positionLen, 5, 1);
                            graphics.setClip(0, 0, 240, 320);
                            cardOffset = 3;
                            int barW = nameBarSprite.width(0);
                            // Card icons run right to left: [43] == 1 shows frame 1, flag
                            // 0x1000000 frame 3, and name flag 8 frame 6.
                            if(shown[43] == 1)
                            {
                                mcardSprite.draw(graphics, (barW + 11) - cardOffset, nameTextY + 3, 1, 0, 24, 0);
                                cardOffset += mcardSprite.width(1) + 2;
                            }
                            if((shown[10] & 0x1000000) != 0)
                            {
                                mcardSprite.draw(graphics, (barW + 11) - cardOffset, nameTextY + 3, 3, 0, 24, 0);
                                cardOffset += mcardSprite.width(3) + 2;
                            }
                            if(PlayerState.subPhase != 4 && PlayerState.subPhase != 8 && (MenuScreen.playerNames[0][shown[54] * 3 + 2][0] & 8) != 0)
                                mcardSprite.draw(graphics, (barW + 11) - cardOffset, nameTextY + 3, 6, 0, 24, 0);
                        }
                        // The span from staminaStart to 90 is filled. A scale value of 2500 gives
                        // 2500 × 90 / 5000 + 1 = 46, leaving 44 px filled.
                        int staminaStart;
                        if(noPlayer)
                            staminaStart = 0;
                        else
                            staminaStart = (MenuScreen.staminaScale[shown[45]] * 90) / 5000 + 1;
                        graphics.setColor(16128);
                        if(screenMode != 1 && screenMode != 2)
                            graphics.fillRect(staminaStart + 12, staminaBarY, 90 - staminaStart, 3);
                        else
                        if(screenMode == 1)
                            graphics.fillRect(240 - staminaBarY - 3, staminaStart + 12, 3, 90 - staminaStart);
                        else
                            graphics.fillRect(staminaBarY, 320 - (staminaStart + 12) - (90 - staminaStart), 3, 90 - staminaStart);
                    }
                    // Phase 1 sub-phase 0x1000 lists both teams, adding scores after period 0 and
                    // a message between them in period 0.
                    if(PlayerState.phase == 1 && (PlayerState.subPhase & 0x1000) != 0)
                    {
                        MenuScreen.scratchText.setLength(0);
                        MenuScreen.scratchText.append(MenuScreen.teamNames[0]);
                        if(PlayerState.period != 0)
                            MenuScreen.scratchText.append(" " + SquadData.teams[0][6]);
                        MenuScreen.drawText(graphics, screenW >> 1, screenH >> 4 << 1, 2, MenuScreen.scratchText, MenuScreen.scratchText.length, 0, 17);
                        if(PlayerState.period == 0)
                        {
                            MenuScreen.getText(MenuScreen.messageText, 344, 7);
                            MenuScreen.drawText(graphics, screenW >> 1, (screenH >> 4) * 3, 2, MenuScreen.messageText, MenuScreen.messageText.length, 0, 17);
                        }
                        MenuScreen.scratchText.setLength(0);
                        MenuScreen.scratchText.append(MenuScreen.teamNames[1]);
                        if(PlayerState.period != 0)
                            MenuScreen.scratchText.append(" " + SquadData.teams[1][6]);
                        MenuScreen.drawText(graphics, screenW >> 1, screenH >> 4 << 2, 2, MenuScreen.scratchText, MenuScreen.scratchText.length, 0, 17);
                    }
                    drawGoalBanner(graphics);
                }
                if(GameCanvas.gameState != 7)
                {
                    // The centre-screen message from table 344 is chosen by phase, event and
                    // period.
                    int message = -1;
                    if(PlayerState.phase == 4)
                        switch(PlayerState.event)
                        {
                        case 64:
                            message = 1;
                            break;

                        case 16777216:
                            message = 0;
                            break;

                        case 67108864:
                            message = 2;
                            break;

                        case 268435456:
                            if(PlayerState.eventType == 4)
                                message = 19;
                            else
                                message = 3;
                            break;

                        default:
                            break;
                        }
                    else
                    if(PlayerState.phase == 1)
                    {
                        if(PlayerState.subPhase == 8)
                            switch(PlayerState.period)
                            {
                            case 0:
                                if(PlayerState.minutes < 1)
                                    message = 4;
                                break;

                            case 1:
                                if(PlayerState.minutes < 1)
                                    message = 5;
                                break;

                            case 2:
                            case 3:
                                if(PlayerState.minutes < 1)
                                    message = 6;
                                break;

                            default:
                                break;
                            }
                        else
                        if(PlayerState.subPhase == 512)
                            message = 16;
                        else
                        if(PlayerState.subPhase == 1024)
                            message = 15;
                    } else
                    if(PlayerState.phase == 65536)
                    {
                        // Phase 65536 with event type 3 shows message 13 when the booked player
                        // has [43] == 2, and 12 otherwise.
                        if(PlayerState.eventType == 3)
                            if(PlayerState.bookedPlayer[43] == 2)
                                message = 13;
                            else
                                message = 12;
                    } else
                    if(PlayerState.phase == 8)
                        switch(PlayerState.period)
                        {
                        case 0:
                            message = 8;
                            break;

                        case 1:
                        case 3:
                            message = 20;
                            break;

                        case 2:
                            message = 18;
                            break;

                        default:
                            break;
                        }
                    else
                    if(PlayerState.phase == 1073741824)
                    {
                        // Phase 1073741824 picks by the human team's score: 9 when ahead, 10 when
                        // level, 11 when behind.
                        short ownGoals = SquadData.teams[PlayerState.humanTeam()][6];
                        short otherGoals = SquadData.teams[PlayerState.humanTeam() ^ 1][6];
                        if(ownGoals > otherGoals)
                            message = 9;
                        else
                        if(ownGoals == otherGoals)
                            message = 10;
                        else
                            message = 11;
                    } else
                    if(PlayerState.subPhase == 8192 && PlayerState.period != 4)
                        message = 17;
                    // Message 16 is left to the goal banner, which spells the same text.
                    if(message >= 0 && message != 16)
                    {
                        graphics.setClip(0, 0, 240, 320);
                        int len = MenuScreen.getText(MenuScreen.messageText, 344, message);
                        MenuScreen.drawText(graphics, screenW >> 1, screenH >> 1, 2, MenuScreen.messageText, len, 0, 1);
                    }
                }
            }
            // Panel screens 5-10 use the wipe transition while the panel is not idle; otherwise
            // the menu draws normally.
            if(panelPhase != 5 && (MenuScreen.screenId == 6 || MenuScreen.screenId == 7 || MenuScreen.screenId == 8 || MenuScreen.screenId == 9 || MenuScreen.screenId == 5 || MenuScreen.screenId == 10))
                drawPanelWipe(graphics);
            else
                MenuScreen.draw(graphics);
            // These overlays are skipped in phase 128.
            if(PlayerState.matchMode != 5 && GameCanvas.gameState != 7 && PlayerState.phase != 128)
            {
                drawSubstitutionPanel(graphics);
                drawPenaltyResults(graphics);
                drawParticles(graphics);
                drawGoalBanner(graphics);
            }
        } else
        {
            MenuScreen.draw(graphics);
        }
        // Counts rendered frames for blinking, waves and timing checks.
        frameCounter++;
    }

    /**
     * Loads both mud sprites from one palette file and anchors them on world x 8471 at both ends
     * and at mid-length. The two end anchors are moved a third of the sprite width inward.
     */
    private static void loadMudSprites()
    {
        byte palData[];
        int size = (palData = ResourceStore.readFile("/mudleftpal.bin"))[4] & 0xff | (palData[5] & 0xff) << 8;
        mudLeftSprite = Sprite.load("/mudleft.spr", palData, 8, size / 3, 2, true);
        mudRightSprite = Sprite.load("/mudright.spr", palData, 8, size / 3, 2, true);
        mudPositions = new int[3][2];
        for(int i = 0; i < 3; i++)
            switch(i)
            {
            case 0:
                projectWorld(8471, 0, 0);
                mudPositions[0][0] = projected[0];
                mudPositions[0][1] = projected[1];
                mudPositions[0][0] += mudLeftSprite.width(0) / 3;
                break;

            case 1:
                projectWorld(8471, 16007, 0);
                mudPositions[1][0] = projected[0];
                mudPositions[1][1] = projected[1];
                break;

            default:
                projectWorld(8471, 32015, 0);
                mudPositions[2][0] = projected[0];
                mudPositions[2][1] = projected[1];
                mudPositions[2][0] -= mudLeftSprite.width(0) / 3;
                break;
            }

    }

    /**
     * Frees all 64 records and restarts writing at record 0.
     */
    private static void clearSkidmarks()
    {
        for(int i = 0; i < 256; i += 4)
            skidmarkSlots[i] = -1;

        skidmarkNext = 0;
    }

    /**
     * Records a mark at the projected foot position, with a frame and a draw value chosen by the
     * 8-way facing. When weather is 0, only every other frame adds one.
     */
    public static void addSkidmark(int player[])
    {
        if(weather > 0 || weather == 0 && (frameCounter & 1) == 0)
        {
            projectWorld(player[0], player[1], 0);
            if(projected[1] + 16 >= 96 && projected[1] - 16 <= 96)
                return;
            skidmarkSlots[skidmarkNext] = projected[0];
            skidmarkSlots[skidmarkNext + 1] = projected[1];
            // The 8-way direction from facing [17] maps to a frame j and transform k; facing 100
            // gives direction 3, frame 1 and transform 5.
            int dir = (player[17] + 16 & 0xff) >> 5;
            int j;
            int k;
            switch(dir)
            {
            case 0:
                j = 0;
                k = 0;
                break;

            case 1:
                j = 1;
                k = 0;
                break;

            case 2:
                j = 2;
                k = 0;
                break;

            case 3:
                j = 1;
                k = 5;
                break;

            case 4:
                j = 0;
                k = 2;
                break;

            case 5:
                j = 1;
                k = 3;
                break;

            case 6:
                j = 2;
                k = 1;
                break;

            default:
                k = 6;
                j = 1;
                break;
            }
            skidmarkSlots[skidmarkNext + 2] = k;
            skidmarkSlots[skidmarkNext + 3] = j;
            // Wraps after 16 records.
            if((skidmarkNext += 4) >= 64)
                skidmarkNext = 0;
        }
    }

    /**
     * Builds two flag palettes: the first from crowdColors 0-1, the second after copying 2-3 over
     * 0-1. It then scatters 64 flags over random tile columns with random heights and start
     * frames.
     */
    private static void loadCrowdFlag()
    {
        byte homePal[] = buildFlagPalette(crowdColors);
        crowdColors[0] = crowdColors[2];
        crowdColors[1] = crowdColors[3];
        byte awayPal[] = buildFlagPalette(crowdColors);
        byte palette[] = new byte[60];
        System.arraycopy(homePal, 0, palette, 0, 30);
        System.arraycopy(awayPal, 0, palette, 30, 30);
        crowdFlagSprite = Sprite.load("/crowdflag.spr", palette, 0, 10, 2, false);
        crowdFlagPos = new int[64][4];
        for(int flag = 0; flag < 64; flag++)
        {
            // Height above the world top, from 96 to 351.
            crowdFlagPos[flag][1] = 96 + RandomUtil.abs(RandomUtil.next() % 256);
            crowdFlagPos[flag][2] = RandomUtil.abs(RandomUtil.next() % 8);
            crowdFlagPos[flag][3] = RandomUtil.abs(RandomUtil.next() % 2);
            int column;
            // skip columns that fall on the stand gangways
            while(((column = RandomUtil.abs(RandomUtil.next() % 139)) - 10) % 13 == 0 || (column - 10 - 1) % 13 == 0 || (column - 10 - 2) % 13 == 0 || (column - 10 - 3) % 13 == 0) { }
            // Columns 10-13, 23-26 and so on are rejected above. Since [1] is at least 96, this
            // test always holds, so flags in columns 64-75 are raised a further 64.
            if(column > 63 && column <= 75 && crowdFlagPos[flag][1] / 16 > 2)
                crowdFlagPos[flag][1] += 64;
            // x is the column times 16.
            crowdFlagPos[flag][0] = column << 4;
        }

    }

    /**
     * Ten 3-byte colours. Entries 0 and 9 stay zero, and entries 1-8 are four shades of colours[0]
     * followed by four of colours[1]. Shade l subtracts (45 - 3l) × l × 1000 / 1200 from each
     * channel, giving 0, 35, 65 and 90, clamped at 0.
     */
    private static byte[] buildFlagPalette(int colours[])
    {
        int i = 0;
        int j = 3;
        byte abyte0[] = new byte[30];
        for(int k = 0; k < 2; k++)
        {
            for(int l = 0; l < 4; l++)
            {
                for(int i1 = 0; i1 < 3; i1++)
                {
                    int channel = colours[i] >> (2 - i1 << 3) & 0xff;
                    int shaded;
                    if((shaded = channel - ((45 - l * 3) * l * 1000) / 1200) < 0)
                        shaded = 0;
                    abyte0[j + i1] = (byte)shaded;
                }

                j += 3;
            }

            i++;
        }

        return abyte0;
    }

    /**
     * Draws a player from the four kit layers of its group, each with its own palette index, then
     * the legs and the ball overlay. Keepers in group 2 use palette 0, the only one that group
     * loads. Keepers in other groups use palette 2 on layer 0 and palette 3 on layer 1; for group
     * 0 those are the keeper blocks built in stage 0.
     */
    private static void drawPlayerSprite(Graphics g, int x, int y, int frame, int look, boolean hasBall)
    {
        int team = look >> 8 & 1;
        int group = look >> 6 & 3;
        int keeper = look >> 5 & 1;
        int selectorA = look >> 3 & 3;
        int selectorB = look >> 1 & 3;
        // Bit 0 moves layer 3 to palettes 4 and up via selectorB + 4.
        if((look & 1) != 0)
            selectorA = selectorB + 4;
        int layer1Palette;
        // The layer-1 palette is the team when weather is above 0, and selectorB otherwise.
        if(weather > 0)
            layer1Palette = team;
        else
            layer1Palette = selectorB;
        if(keeper != 0)
            if(group == 2)
            {
                team = 0;
                layer1Palette = 0;
            } else
            {
                team = 2;
                layer1Palette = 3;
            }
        kitSprites[group][0].draw(g, x, y, frame, team, 0, 0);
        kitSprites[group][1].draw(g, x, y, frame, layer1Palette, 0, 0);
        kitSprites[group][2].draw(g, x, y, frame, selectorB, 0, 0);
        kitSprites[group][3].draw(g, x, y, frame, selectorA, 0, 0);
        // Legs come from animLookup; a value equal to the array length means no legs.
        if(animLookup[group][frame] != animLookup[group].length)
        {
            legSprites[0].draw(g, x, y, animLookup[group][frame], team, 0, 0);
            legSprites[1].draw(g, x, y, animLookup[group][frame], selectorB, 0, 0);
        }
        if(hasBall)
            ballSprites[group].draw(g, x, y, frame, 0, 0, 0);
    }

    /**
     * Draws a w x h region of the image at x,y, rotated for landscape; a region reaching past the
     * image edge is not drawn.
     */
    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int w, int h, int ox, int oy)
    {
        if(ox + w > image.getWidth() || oy + h > image.getHeight())
            return;
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
                graphics.drawRegion(image, ox, oy, w, h, 5, 240 - y - h, x, 20);
            else
                graphics.drawRegion(image, ox, oy, w, h, 6, y, 320 - x - w, 20);
        } else
        {
            graphics.drawRegion(image, ox, oy, w, h, 0, x, y, 20);
        }
    }

    /**
     * points holds x,y pairs and count counts ints, so count / 2 - 1 segments are drawn. Upright, a
     * segment is skipped only when both ends lie past the same edge.
     */
    private static void drawPolyline(Graphics g, int points[], int first, int count)
    {
        for(int n = 0; n < count - 2; n += 2)
            if(screenMode == 1 || screenMode == 2)
            {
                if(screenMode == 1)
                    g.drawLine(240 - (points[n + 1] - cameraY), points[n] - cameraX, 240 - (points[n + 2 + 1] - cameraY), points[n + 2] - cameraX);
                else
                    g.drawLine(points[n + 1] - cameraY, 320 - (points[n] - cameraX), points[n + 2 + 1] - cameraY, 320 - (points[n + 2] - cameraX));
            } else
            {
                int x1 = points[n] - cameraX;
                int y1 = points[n + 1] - cameraY;
                int x2 = points[n + 2] - cameraX;
                int y2 = points[n + 2 + 1] - cameraY;
                if((x1 >= 0 || x2 >= 0) && (x1 <= 240 || x2 <= 240) && (y1 >= 0 || y2 >= 0) && (y1 <= clipHeight || y2 <= clipHeight))
                    g.drawLine(x1, y1, x2, y2);
            }

    }

    /**
     * Draws corner flag i at its fixed projected spot.
     */
    private static void drawCornerFlag(Graphics g, int i)
    {
        if(screenMode == 1 || screenMode == 2)
            g.setClip(0, 0, 240, 320);
        else
            g.setClip(0, 0, 240, clipHeight);
        cornerFlagSprite.draw(g, cornerPos[i][0] - cameraX, cornerPos[i][1] - cameraY, i, 0, 20, 0);
    }

    /**
     * Loads the pitch art: crowd colours from the kit colours, the crowd overlay image with those
     * colours patched in, the grass sheet for this weather, the tile map and the stand shadow. It
     * then creates the wrapping buffer and sets lastCamX/Y to the largest int so the next render
     * redraws everything.
     */
    private static void loadPitchTextures()
    {
        crowdColors = new int[4];
        for(int i = 0; i < 4; i++)
            crowdColors[i] = MenuScreen.kitColours[i];

        // make both colours of a single-coloured kit distinguishable
        for(int team = 0; team < 2; team++)
            if(crowdColors[team << 1] == crowdColors[(team << 1) + 1])
            {
                int sum = (crowdColors[team << 1] & 0xff) + (crowdColors[team << 1] >> 8 & 0xff) + (crowdColors[team << 1] >> 16 & 0xff);
                if(sum > 384)
                    crowdColors[(team << 1) + 1] = 4473924;
                else
                    crowdColors[(team << 1) + 1] = 16250871;
            }

        String s = "/pitch_crowd";
        byte pngData[] = ResourceStore.readFile(s + ".png");
        Image image = buildPitchImage(pngData, ResourceStore.fileSize(s + ".png"), crowdColors, true);
        short tileIndex[] = ResourceStore.readShorts(s + ".chr");
        tileOffsets = new byte[] {
            32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 
            48, 16, 0, 48, 0, 16
        };
        byte grassPal[];
        // Palette files store the palette byte size little-endian at bytes 4-5 with data from byte
        // 8. The second palette follows at 8 + size and is selected when weather is 0.
        int size = (grassPal = ResourceStore.readFile("/grasspal.bin"))[4] & 0xff | (grassPal[5] & 0xff) << 8;
        int startPos = 8;
        if(weather == 0)
            startPos = size + 8;
        Sprite sprite = Sprite.load("/grass.png", grassPal, startPos, size / 3, 2, true);
        if(weather == 0)
        {
            grassRowB = 1;
            grassRowA = 0;
        } else
        {
            grassRowB = 0;
            grassRowA = 1;
        }
        byte map[] = ResourceStore.readFile("/fifa09map.bin", ResourceStore.fileSize("/fifa09map.bin"));
        standShadowImage = ResourceStore.loadImage("/stand_shadow.png");
        int width = map[2] & 0xff;
        int height = map[3] & 0xff;
        if(screenMode != 1 && screenMode != 2)
            pitchImage = Image.createImage(256, 336);
        else
            pitchImage = Image.createImage(336, 256);
        pitchGraphics = pitchImage.getGraphics();
        pitchTileImage = image;
        pitchTileIndex = tileIndex;
        pitchSheet = sprite;
        pitchMap = map;
        mapWidth = width;
        mapHeight = height;
        lastCamX = 0x7fffffff;
        lastCamY = 0x7fffffff;
    }

    private static void drawPitchTile(Graphics graphics, int x, int y, int mapPos)
    {
        if(mapPos < 0 || mapPos >= mapWidth * mapHeight)
        {
            graphics.setColor(16711935);
            graphics.fillRect(x, y, 16, 16);
            return;
        }
        Image image;
        if(mapPos < mapWidth * 6)
            image = pitchSheet.images[grassRowA][0];
        else
            image = pitchSheet.images[grassRowB][0];
        boolean shadowRow = false;
        if(mapPos >= mapWidth * 6 && mapPos < mapWidth * 7)
            shadowRow = true;
        int rec = (mapPos << 2) + 4;
        int offset = pitchMap[rec] & 0xff | pitchMap[rec + 1] << 8;
        byte slope = pitchMap[rec + 2];
        int stripe = pitchMap[rec + 3] >> 5 & 6;
        int flipRow = pitchMap[rec + 3] & 0x3f;
        if(offset == 32767)
        {
            graphics.setColor(65280);
            graphics.fillRect(x, y, 16, 16);
            return;
        }
        if(slope == 0)
        {
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(image, x - tileOffsets[stripe + 8], y - (tileOffsets[stripe + 8 + 1] - flipRow), 20);
        } else
        {
            // sloped stripe: draw two-pixel bands shifted along the slope
            for(int row = 0; row < 16; row += 2)
            {
                if(row == flipRow || row + 1 == flipRow)
                    stripe ^= 4;
                graphics.setClip(x, y + row, 16, 2);
                graphics.drawImage(image, x - (tileOffsets[stripe] - (offset >> 7)), y - tileOffsets[stripe + 1], 20);
                offset += slope << 1;
            }

        }
        if(shadowRow)
        {
            int shadowTile = x / 16 % (standShadowImage.getWidth() / 16);
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(standShadowImage, x - (shadowTile << 4), y, 20);
        }
    }

    private static void drawGoalNets(Graphics graphics, int goal, boolean replaying)
    {
        netSprite.draw(graphics, netPositions[goal << 1] - cameraX, netPositions[(goal << 1) + 1] - cameraY, goal, 0, 20, 0);
        if(!replaying)
        {
            if(netWobbling)
            {
                netWobbleLeft.draw(graphics, 377 - cameraX, 322 - cameraY, netWobbleFrames[goalSide][netAnimFrame], 0, 20, 0);
                netWobbleRight.draw(graphics, 1851 - cameraX, 322 - cameraY, netWobbleFrames[goalSide][netAnimFrame], 0, 20, 0);
            }
        } else
        if(replayBuffer[replayRead + 1] >= 0)
        {
            netWobbleLeft.draw(graphics, 377 - cameraX, 322 - cameraY, replayBuffer[replayRead + 1], 0, 20, 0);
            netWobbleRight.draw(graphics, 1851 - cameraX, 322 - cameraY, replayBuffer[replayRead + 1], 0, 20, 0);
        }
    }

    private static boolean isCameraSettled()
    {
        projectWorld(camTargetX, camTargetY, 0);
        int targetY;
        if(!camSnapX)
            targetY = projected[1] - (screenH >> 1);
        else
            targetY = camTargetX - (screenH >> 1);
        int targetX;
        if(!camSnapY)
            targetX = projected[0] - (screenW >> 1);
        else
            targetX = camTargetY - (screenW >> 1);
        return cameraX >= targetX - 5 && cameraX <= targetX + 5 && cameraY >= targetY - 5 && cameraY <= targetY + 5;
    }

    public static void projectWorld(int x, int y, int z)
    {
        int depth = 32015 - y;
        int px = x * 1509 >> 8;
        int py = (1024 - (99840 - px << 10) / 294982) * px >> 10;
        int sx = ((16007 - depth) * (149760 - ((99840 - py) * 118 >> 8) >> 4) / 16007 << 4) + 149760;
        projected[0] = (sx >> 8) + 158;
        projected[1] = (py >> 8) + 28;
        projected[0] = (projected[0] * 150) / 100;
        projected[1] = (projected[1] * 150) / 100;
        projected[1] += z * -4769 >> 16;
    }

    private static void initRain()
    {
        rainStepX = new int[] {
            2, 4, 8
        };
        rainStepY = new int[] {
            4, 8, 16
        };
        rainPalette = new int[][] {
            new int[] {
                6710886, 8947848, 11184810, 13421772
            }, new int[] {
                5804056, 7905352, 10006648, 12107944
            }, new int[] {
                7913512, 10014808, 12116104, 14217400
            }
        };
        if(weather > 0)
        {
            replayDir = 1;
            rainX = new int[100];
            rainY = new int[100];
            rainLayer = new int[100];
            for(int i = 0; i < 100; i++)
            {
                if(i < 10)
                    rainLayer[i] = 2;
                else
                if(i < 50)
                    rainLayer[i] = 1;
                else
                    rainLayer[i] = 0;
                rainY[i] = screenH << 1;
            }

            rainCamX = 0;
        }
    }

    private static void drawPenaltyResults(Graphics g)
    {
        if(PlayerState.matchMode != 3 && PlayerState.period != 4)
            return;
        if(screenMode == 1 || screenMode == 2)
            g.setClip(0, 0, 240, 320);
        else
            g.setClip(0, 0, 240, clipHeight);
        for(int team = 0; team < 2; team++)
        {
            int left = team != 0 ? 126 : 14;
            for(int shot = 0; shot < 5; shot++)
                if(shot < PlayerState.penaltyRound % 10 + (1 - team) >> 1)
                {
                    if(PlayerState.penaltyResults[team][shot])
                        penaltiesSprite.draw(g, left + penaltiesSprite.width(0) * shot, 26, 2, 0, 20, 0);
                    else
                        penaltiesSprite.draw(g, left + penaltiesSprite.width(0) * shot, 26, 1, 0, 20, 0);
                } else
                {
                    penaltiesSprite.draw(g, left + penaltiesSprite.width(0) * shot, 26, 0, 0, 20, 0);
                }

        }

        if(PlayerState.matchMode != 3)
        {
            scoreDigitsA.setLength(0);
            scoreDigitsA.append(SquadData.teams[0][15]);
            scoreDigitsA.append(" : ");
            scoreDigitsA.append(SquadData.teams[1][15]);
            MenuScreen.drawText(g, 87, scoreTextY, 1, scoreDigitsA, scoreDigitsA.length, 5, 20);
        }
    }

    private static void drawGoalBanner(Graphics g)
    {
        if(PlayerState.phase == 1 && PlayerState.subPhase == 512 && PlayerState.humanTeam() == (SquadData.ball[14] & 1))
        {
            for(int i = 0; i < bannerLen; i++)
            {
                int phase = (i * (256 / bannerLen) * 400) / 1000;
                int y = (screenH >> 1) + (RandomUtil.sine[(frameCounter << 2) + phase & 0xff] >> 8) / 12 + bannerY;
                if(bannerGlyphs[i] < goalBannerSprite.frameCount())
                {
                    int x = bannerX + i * ((goalBannerSprite.width(0) * 1200) / 1000);
                    goalBannerSprite.draw(g, x, y, bannerGlyphs[i], 0, 3, 0);
                    int sx = x + RandomUtil.abs(RandomUtil.next() % goalBannerSprite.width(bannerGlyphs[i]));
                    int sy = y + RandomUtil.abs(RandomUtil.next() % goalBannerSprite.width(bannerGlyphs[i]));
                    if(screenMode == 1 || screenMode == 2)
                    {
                        if(screenMode == 1)
                            spawnParticle(240 - sy, sx, 15 / bannerLen);
                        else
                            spawnParticle(sy, 320 - sx, 15 / bannerLen);
                    } else
                    {
                        spawnParticle(sx, sy, 15 / bannerLen);
                    }
                }
            }

        }
    }

    private static void spawnParticle(int x, int y, int count)
    {
        for(int i = 0; i < count; i++)
        {
            for(int j = -1; ++j < 299;)
            {
                if(particleLife[j] != -1)
                    continue;
                particleData[j << 2] = x << 8;
                particleData[(j << 2) + 1] = y << 8;
                particleData[(j << 2) + 2] = RandomUtil.next() % 1024;
                particleData[(j << 2) + 3] = RandomUtil.next() % 1024;
                if(RandomUtil.next() % 3 < 0)
                    particleFlip[j] = true;
                else
                    particleFlip[j] = false;
                particleLife[j] = (byte)RandomUtil.abs(RandomUtil.next() % 10);
                break;
            }

        }

    }

    private static void drawParticles(Graphics g)
    {
        if(GameCanvas.gameState == 7)
            return;
        for(int i = 0; i < 300; i++)
            if(particleLife[i] != -1)
            {
                int size;
                if(particleFlip[i])
                    size = 2;
                else
                    size = 1;
                g.setColor(16777215 - 1114146 * (particleLife[i] >> 2));
                g.fillRect(particleData[i << 2] >> 8, particleData[(i << 2) + 1] >> 8, size, size);
            }

    }

    private static void layoutLineup(int team)
    {
        int slot = 0;
        int row = 0;
        boolean rowOfFive = false;
        for(int p = 0; p < 11; p++)
        {
            if(SquadData.players[team][p][40] != row)
                row++;
            lineupPos[team][slot][2] = SquadData.players[team][p][54];
            slot++;
            lineupCounts[team][row]++;
            if(lineupCounts[team][row] == 5)
                rowOfFive = true;
        }

        if(++row == 5)
            lineupCellH = formationSprites[0].height(0);
        else
            lineupCellH = (formationSprites[0].height(0) * 105) / 100;
        if(screenMode == 1 || screenMode == 2)
            lineupCellH = (lineupCellH * 90) / 100;
        if(rowOfFive)
            lineupCellW = formationSprites[0].width(0);
        else
            lineupCellW = (formationSprites[0].width(0) * 120) / 100;
        int index = 0;
        int y;
        if(screenMode != 1 && screenMode != 2)
            y = (screenH >> 1) - (lineupHeight >> 1) - (lineupCellH >> 1);
        else
            y = 29;
        for(int line = 0; line < row; line++)
        {
            int x;
            if(row == 5 && line == 3 && lineupCounts[team][line] > lineupCounts[team][4] || line == 4 && lineupCounts[team][line] > lineupCounts[team][3] || row == 5 && line == 2 && lineupCounts[team][3] == 3)
                x = ((screenW >> 1) - (lineupCounts[team][line] >> 1) * (lineupCellW << 1) - ((lineupCounts[team][line] & 1) * lineupCellW >> 1)) + ((1 - (lineupCounts[team][line] & 1)) * lineupCellW >> 1);
            else
                x = ((screenW >> 1) - (lineupCounts[team][line] >> 1) * (lineupCellW + (lineupCellW >> 2)) - ((lineupCounts[team][line] & 1) * lineupCellW >> 1)) + ((1 - (lineupCounts[team][line] & 1)) * lineupCellW >> 3);
            for(int k = 0; k < lineupCounts[team][line]; k++)
            {
                if(row == 5 && lineupCounts[team][line] == 3 && (line == 3 && k == 1 || line == 4))
                    if(line == 4)
                        y += lineupCellH >> 2;
                    else
                        y -= lineupCellH >> 1;
                lineupPos[team][index][0] = x;
                lineupPos[team][index][1] = y;
                index++;
                if(row == 5 && line == 3 && lineupCounts[team][line] == 3 && k == 1)
                    y += lineupCellH >> 1;
                if(row == 5 && line == 3 && lineupCounts[team][line] > lineupCounts[team][4] || line == 4 && lineupCounts[team][line] > lineupCounts[team][3] || row == 5 && line == 2 && lineupCounts[team][3] == 3)
                    x += lineupCellW << 1;
                else
                    x += lineupCellW + (lineupCellW >> 2);
            }

            if(line != 3)
            {
                if(screenMode != 1 && screenMode != 2)
                    y += lineupCellH + (lineupCellH >> 3);
                else
                    y += lineupCellH + 5;
            } else
            {
                y += lineupCellH >> 1;
            }
        }

    }

    private static void drawSubstitutionPanel(Graphics g)
    {
        if(PlayerState.phase != 1 || PlayerState.subPhase != 2 || PlayerState.selectedTeam >= 2 || PlayerState.selectedLine == 7 || PlayerState.selectedLine == -1 || PlayerState.period != 0)
            return;
        int xStart;
        int y;
        if(screenMode == 1 || screenMode == 2)
        {
            xStart = 62;
            y = 25;
        } else
        {
            xStart = 22;
            y = 53;
        }
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
                g.setClip(240 - y - lineupHeight, xStart, lineupHeight, 196);
            else
                g.setClip(y, 320 - xStart - 196, lineupHeight, 196);
        } else
        {
            g.setClip(xStart, y, 196, lineupHeight);
        }
        for(int x = 0; x <= 196 + stippleImage.getWidth(); x += stippleImage.getWidth())
        {
            for(int yy = 0; yy <= lineupHeight; yy += stippleImage.getHeight())
                if(screenMode == 1 || screenMode == 2)
                {
                    if(screenMode == 1)
                        g.drawImage(stippleImage, (240 - (y + yy)) - 24, xStart + x, 20);
                    else
                        g.drawImage(stippleImage, y + yy, 320 - (xStart + x), 20);
                } else
                {
                    g.drawImage(stippleImage, xStart + x, y + yy, 20);
                }

        }

        g.setClip(0, 0, 240, 320);
        y -= 24;
        g.setColor(16128);
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
                g.fillRect(240 - y - 24, xStart, 24, 195);
            else
                g.fillRect(y, 320 - xStart - 196, 24, 195);
        } else
        {
            g.fillRect(xStart, y, 195, 24);
        }
        g.setColor(1248792);
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
                g.drawRect(240 - y - (lineupHeight + 24), xStart, lineupHeight + 24 - 1, 195);
            else
                g.drawRect(y, 320 - xStart - 196, lineupHeight + 24 - 1, 195);
        } else
        {
            g.drawRect(xStart, y, 195, lineupHeight + 24 - 1);
        }
        int cx = screenW >> 1;
        TextBuffer teamName = MenuScreen.teamNames[PlayerState.selectedTeam];
        MenuScreen.drawText(g, cx, y + 3, 1, teamName, teamName.length, 5, 3);
        for(int i = 0; i < 11; i++)
        {
            int fx = lineupPos[PlayerState.selectedTeam][i][0];
            int fy = lineupPos[PlayerState.selectedTeam][i][1];
            if(screenMode != 1 && screenMode != 2)
                fy++;
            else
                fy -= 4;
            g.setClip(0, 0, 240, 320);
            if(SquadData.players[PlayerState.selectedTeam][i][40] != PlayerState.selectedLine && (PlayerState.selectedLine != 3 || SquadData.players[PlayerState.selectedTeam][i][40] < PlayerState.selectedLine))
                formationSprites[PlayerState.selectedTeam].draw(g, fx, fy, 0, 0, 20, 0);
            else
                formationSprites[PlayerState.selectedTeam].draw(g, fx, fy, 1, 0, 20, 0);
            TextBuffer label = new TextBuffer(MenuScreen.shirtLabel(SquadData.players[PlayerState.selectedTeam][i][54], PlayerState.selectedTeam == PlayerState.humanTeam()));
            MenuScreen.drawText(g, fx + (formationSprites[0].width(0) >> 1), (fy + (formationSprites[0].height(0) >> 2)) - 2, 1, label, label.length, 5, 3);
        }

    }

    public static void resetReplay()
    {
        if(replayBuffer != null)
        {
            replayRead = 0;
            for(int i = 0; i < 2880; i++)
                replayBuffer[i] = 0;

        }
    }

    public static void setReplayMode(boolean on)
    {
        replayActive = on;
        if(on)
        {
            replayLastSlot = -1;
            replayLastShot = -1;
            replayReadBuf = replayBuffer;
            replayRead = (replayRead = replayWrite - 4) < 0 ? replayRead + 2880 : replayRead;
            // walk back to the last frame marker, then to the oldest one in the buffer
            while(replayReadBuf[replayRead] != -32768) 
                replayRead = (replayRead -= 4) < 0 ? replayRead + 2880 : replayRead;
            replayEnd = replayRead;
            replayRead = (replayRead -= 4) < 0 ? replayRead + 2880 : replayRead;
            while(replayRead != replayEnd) 
            {
                if(replayReadBuf[replayRead] == -32768)
                    replayStart = replayRead;
                replayRead = (replayRead -= 4) < 0 ? replayRead + 2880 : replayRead;
            }
            replayWrite = replayStart;
            SoundPlayer.keys = 0;
            replayStep = 1;
            replayTimer = 0;
            MenuScreen.setSoftKeys(341, 28);
            return;
        } else
        {
            resetReplay();
            replayDir = 1;
            MenuScreen.setSoftKeys(28, 28);
            return;
        }
    }

    private static void loadAnimations()
    {
        String s = "/fifa09_xlarge.anim";
        int frameCount = 0;
        int extraCount = 0;
        int pos = 0;
        byte data[] = ResourceStore.readFile(s, ResourceStore.fileSize(s));
        pos++;
        pos++;
        pos++;
        pos++;
        int version = data[3] & 0xff;
        boolean noHighByte = false;
        boolean hasExtra = true;
        boolean sharedCount = false;
        if(version >= 2)
        {
            pos++;
            int flags;
            if(((flags = data[4] & 0xff) & 1) != 0)
                noHighByte = true;
            if((flags & 2) == 0)
                hasExtra = false;
            if((flags & 4) != 0)
                sharedCount = true;
        }
        int low = data[pos++] & 0xff;
        int animCount;
        animTable = new byte[animCount = (data[pos++] & 0xff) << 8 | low][7];
        animFrames = new short[animCount][8][];
        pos++;
        pos++;
        for(int i = 0; i < animCount; i++)
            pos += 2;

        pos++;
        pos++;
        int anim = 0;
        while(anim < animCount) 
        {
            for(int j = 0; j < 7; j++)
                if(j != 6)
                    animTable[anim][j] = data[pos++];

            if(sharedCount)
            {
                int countLow = data[pos++] & 0xff;
                frameCount = (data[pos++] & 0xff) << 8 | countLow;
                animTable[anim][6] = (byte)frameCount;
            }
            int dir = 0;
            do
            {
                // number of directions is the bit count of the direction mask
                int mask = animTable[anim][0] & 0xff;
                int dirCount = 0;
                while(mask != 0) 
                {
                    mask &= mask - 1;
                    dirCount++;
                }
                if(dir >= dirCount)
                {
                    anim++;
                    break;
                }
                int dirIndex = data[pos++] & 0xff;
                if(!sharedCount)
                {
                    int countLow = data[pos++] & 0xff;
                    frameCount = (data[pos++] & 0xff) << 8 | countLow;
                    if(dir == 0)
                        animTable[anim][6] = (byte)frameCount;
                }
                if(hasExtra)
                {
                    int extraLow = data[pos++] & 0xff;
                    extraCount = (data[pos++] & 0xff) << 8 | extraLow;
                }
                animFrames[anim][dirIndex] = new short[frameCount];
                for(int f = 0; f < frameCount; f++)
                {
                    int lo = data[pos++] & 0xff;
                    int hi;
                    if(noHighByte)
                        hi = 0;
                    else
                        hi = data[pos++] & 0xff;
                    animFrames[anim][dirIndex][f] = (short)(hi << 8 | lo);
                }

                if(hasExtra)
                {
                    for(int e = 0; e < extraCount; e++)
                        pos++;

                }
                dir++;
            } while(true);
        }
        for(int i = 0; i < animCount; i++)
            if(animTable[i][3] > 0)
                animTable[i][3] = (byte)(animTable[i][4] - animTable[i][3]);

    }

    private static int pickFrame(int player[])
    {
        int anim = player[51];
        int dir = (player[17] + 16 & 0xff) >> 5;
        if(player[50] < 0)
            player[50] = 0;
        int index = player[50] / animTable[player[51]][5];
        short frame = -1;
        int dist = 0;
        // search the nearest direction that has frames
        do
            try
            {
                if(animFrames[anim][dir + dist & 7] != null)
                    frame = animFrames[anim][dir + dist & 7][index];
                else
                if(animFrames[anim][dir - dist & 7] != null)
                    frame = animFrames[anim][dir - dist & 7][index];
                else
                    dist++;
            }
            catch(Exception _ex) { }
        while(frame == -1);
        return frame;
    }

    /**
     * player[50] counts ticks, and the frame is ticks / [5]. For example, with 3 ticks per frame and
     * 4 frames, tick 12 either loops to 0 or is held at 11, the last tick of the final frame.
     */
    public static void advanceAnimation(int player[])
    {
        if(++player[50] / animTable[player[51]][5] >= animTable[player[51]][6])
        {
            if(animTable[player[51]][2] == 1)
            {
                player[50] = 0;
                return;
            }
            player[50] = animTable[player[51]][6] * animTable[player[51]][5] - 1;
        }
    }

    private static byte[] buildKitPalette(int colours[])
    {
        int i = 0;
        int j = 3;
        byte abyte0[] = new byte[93];
        for(int k = 0; k < 10; k++)
        {
            int l = 3;
            if(k == 6)
                l = 6;
            else
            if(k == 8)
            {
                l = 0;
                abyte0[j++] = 57;
                abyte0[j++] = 76;
                abyte0[j++] = 67;
                abyte0[j++] = 58;
                abyte0[j++] = 104;
                abyte0[j++] = 34;
            } else
            if(k == 7)
            {
                l = 0;
                j += 3;
            }
            for(int i1 = 0; i1 < l; i1++)
            {
                for(int k1 = 0; k1 < 3; k1++)
                {
                    int i2 = colours[i] >> (2 - k1 << 3) & 0xff;
                    int l1;
                    if(l == 6)
                    {
                        if(i2 > 80)
                            l1 = i2 - i1 * 25;
                        else
                            l1 = i2 - i1 * 15;
                    } else
                    {
                        l1 = i2 - (50 - i1 * 10) * i1;
                    }
                    if(l1 < 0)
                        l1 = 0;
                    if(j < 93)
                        abyte0[j + k1] = (byte)l1;
                }

                j += 3;
            }

            i++;
        }

        return abyte0;
    }

    private static Image buildPitchImage(byte png[], int length, int colours[], boolean flag)
    {
        int colour = 0;
        int out = 0;
        int crcPos = (png[33] & 0xff) << 24 | (png[34] & 0xff) << 16 | (png[35] & 0xff) << 8 | png[36] & 0xff;
        // patch the PNG palette with shaded crowd colours
        for(int l1 = 0; l1 < 4; l1++)
        {
            for(int i2 = 0; i2 < 4; i2++)
            {
                for(int k2 = 0; k2 < 3; k2++)
                {
                    int shaded;
                    if((shaded = (colours[colour] >> (2 - k2 << 3) & 0xff) - ((45 - i2 * 3) * i2 * 1000) / 1200) < 0)
                        shaded = 0;
                    png[out + 41 + k2] = (byte)shaded;
                }

                out += 3;
            }

            colour++;
        }

        int crc = Sprite.computeCrc(png, 41);
        png[crcPos + 41] = (byte)(crc >> 24);
        png[crcPos + 41 + 1] = (byte)(crc >> 16);
        png[crcPos + 41 + 2] = (byte)(crc >> 8);
        png[crcPos + 41 + 3] = (byte)crc;
        return Image.createImage(png, 0, length);
    }

    /**
     * Switches only from phase 5 to 0, from 2 to 3, or when phaseDelay is negative, as
     * showManagerReaction arranges. The delay is stored in every case.
     */
    public static void setPanelPhase(int phase, int delay)
    {
        if(panelPhase == 5 && phase == 0 || panelPhase == 2 && phase == 3 || phaseDelay < 0)
        {
            panelPhase = phase;
            phaseTimer = -1;
        }
        phaseDelay = delay;
    }

    private static void drawPanelWipe(Graphics g)
    {
        wipeTop = transitionY;
        wipeHeight = transitionH;
        switch(panelPhase)
        {
        case 0:
        case 4:
            wipeTop = transitionY + (transitionH >> 1);
            wipeHeight = 1;
            break;

        case 1:
            wipeTop = (transitionY + (transitionH >> 1)) - (transitionH / 8) * phaseTimer;
            wipeHeight = (transitionH / 4) * phaseTimer;
            break;

        case 3:
            wipeTop = (transitionY + (transitionH >> 1)) - (transitionH / 8) * (4 - phaseTimer);
            wipeHeight = (transitionH / 4) * (4 - phaseTimer);
            break;

        default:
            break;
        }
        if(panelPhase == 4)
        {
            for(int n = 0; n < 12; n++)
                if(screenMode == 1 || screenMode == 2)
                {
                    if(screenMode == 1)
                        spawnParticle(240 - (wipeTop + (wipeHeight >> 1)), RandomUtil.next() % 320, 2);
                    else
                        spawnParticle(wipeTop + (wipeHeight >> 1), RandomUtil.next() % 320, 2);
                } else
                {
                    spawnParticle(RandomUtil.next() % 240, wipeTop + (wipeHeight >> 1), 2);
                }

        }
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
                g.setClip((240 - wipeTop) - wipeHeight, 0, wipeHeight, transitionW);
            else
                g.setClip(wipeTop, 0, wipeHeight, transitionW);
        } else
        {
            g.setClip(0, wipeTop, transitionW, wipeHeight);
        }
        if(panelPhase == 1 || panelPhase == 2 || panelPhase == 3)
        {
            for(int x = 0; x < transitionW; x += stippleImage.getWidth())
            {
                for(int y = 0; y < transitionH; y += stippleImage.getHeight())
                    if(screenMode == 1 || screenMode == 2)
                    {
                        if(screenMode == 1)
                            g.drawImage(stippleImage, (240 - (transitionY + y)) - stippleImage.getHeight(), x, 20);
                        else
                            g.drawImage(stippleImage, transitionY + y, 320 - x - stippleImage.getHeight(), 20);
                    } else
                    {
                        g.drawImage(stippleImage, x, transitionY + y, 20);
                    }

            }

        }
        if(panelPhase != 0 && panelPhase != 4)
        {
            MenuScreen.dirty = 1;
            MenuScreen.draw(g);
            if(MenuScreen.screenId == 8 || MenuScreen.screenId == 5 || MenuScreen.screenId == 14)
                drawManagerIcon(g, MenuScreen.screenId == 8);
        } else
        {
            if(panelPhase == 0 && phaseTimer == 0)
            {
                int savedTop = wipeTop;
                int savedHeight = wipeHeight;
                wipeTop = 0;
                wipeHeight = 0;
                MenuScreen.dirty = 1;
                MenuScreen.draw(g);
                wipeTop = savedTop;
                wipeHeight = savedHeight;
                transitionY = MenuScreen.panelRect[1];
                transitionW = screenW;
                transitionH = MenuScreen.panelRect[3];
            }
            MenuScreen.drawOverlay(0, 0, 255, 2);
        }
        g.setClip(0, 0, 240, 320);
        int colour = 0;
        int lineX = 0;
        if(panelPhase == 0 || panelPhase == 4)
        {
            colour = 5592405 * phaseTimer;
            int slide = (screenW / 4) * phaseTimer;
            if(panelPhase == 0)
                lineX = screenW - slide;
            else
                lineX = -slide;
        }
        g.setColor(colour);
        if(screenMode == 1 || screenMode == 2)
        {
            if(screenMode == 1)
            {
                g.drawLine(240 - wipeTop - 1, lineX, 240 - wipeTop - 1, (lineX + screenW) - 1);
                g.drawLine(240 - ((wipeTop + wipeHeight) - 1) - 1, lineX, 240 - ((wipeTop + wipeHeight) - 1) - 1, (lineX + screenW) - 1);
            } else
            {
                g.drawLine(wipeTop, lineX, wipeTop, (lineX + screenW) - 1);
                g.drawLine((wipeTop + wipeHeight) - 1, lineX, (wipeTop + wipeHeight) - 1, (lineX + screenW) - 1);
            }
        } else
        {
            g.drawLine(lineX, wipeTop, (lineX + 240) - 1, wipeTop);
            g.drawLine(lineX, (wipeTop + wipeHeight) - 1, (lineX + 240) - 1, (wipeTop + wipeHeight) - 1);
        }
    }

    /**
     * Picks variant hintVariant = k + random % l, so l consecutive messages start at hintMessageId
     * + k. Modes 2, 4 and 5 never show hints.
     */
    public static void showCommentary(boolean active, int kind)
    {
        int goalDiff = 0;
        if(PlayerState.matchMode != 3)
            goalDiff = SquadData.teams[PlayerState.humanTeam()][6] - SquadData.teams[(PlayerState.humanTeam() + 1) % 2][6];
        int k = -1;
        int l = -1;
        hintTimer = 30;
        hintKind = kind;
        hintMessageId = -1;
        if(PlayerState.matchMode == 5 || PlayerState.matchMode == 4 || PlayerState.matchMode == 2)
        {
            hintActive = false;
            return;
        }
        hintActive = active;
        if(!active)
            hintVariant = -1;
        if(active)
        {
            hintVariant = -1;
            if(kind >= 0)
            {
                switch(kind)
                {
                case 0:
                {
                    hintMessageId = 390;
                    int shotDiff = 0;
                    switch(MenuScreen.summaryType)
                    {
                    case 1:
                    {
                        int possDiff = MenuScreen.homePossession - MenuScreen.awayPossession;
                        shotDiff = MenuScreen.homeShots - MenuScreen.awayShots;
                        if(possDiff >= 15)
                        {
                            k = 2;
                            l = 2;
                        } else
                        if(possDiff <= -15)
                        {
                            k = 4;
                            l = 1;
                        } else
                        if(possDiff >= 8)
                        {
                            k = 9;
                            l = 1;
                        } else
                        if(possDiff <= -8)
                        {
                            k = 8;
                            l = 1;
                        } else
                        if(possDiff >= -2 && possDiff <= 2)
                        {
                            k = 5;
                            l = 2;
                        } else
                        if(possDiff >= -7 && possDiff <= 7)
                        {
                            k = 7;
                            l = 1;
                        }
                        break;
                    }

                    case 2:
                        k = 0;
                        l = 2;
                        break;

                    default:
                        break;
                    }
                    MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
                    MenuScreen.textArgs[0][2] = MenuScreen.teamNames[(PlayerState.humanTeam() + 1) % 2];
                    MenuScreen.setNumberArg(1, RandomUtil.abs(shotDiff));
                    hintVariant = k + (RandomUtil.next() & 0xff) % l;
                    k = -1;
                    break;
                }

                case 1:
                    hintMessageId = 403;
                    l = 1;
                    MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
                    MenuScreen.textArgs[0][1] = MenuScreen.teamNames[(PlayerState.humanTeam() + 1) % 2];
                    MenuScreen.textArgs[0][2] = new TextBuffer(String.valueOf(SquadData.teams[PlayerState.humanTeam()][6]));
                    MenuScreen.textArgs[0][3] = new TextBuffer(String.valueOf(SquadData.teams[(PlayerState.humanTeam() + 1) % 2][6]));
                    RandomUtil.next();
                    hintVariant = 0;
                    k = -1;
                    break;

                case 2:
                    hintMessageId = 404;
                    MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
                    MenuScreen.textArgs[0][1] = MenuScreen.teamNames[(PlayerState.humanTeam() + 1) % 2];
                    MenuScreen.textArgs[0][5] = new TextBuffer(String.valueOf(RandomUtil.abs(goalDiff)));
                    if(goalDiff <= -2)
                    {
                        k = 5;
                        l = 4;
                    } else
                    if(goalDiff == -1)
                    {
                        k = 0;
                        l = 5;
                    } else
                    if(goalDiff == 1)
                    {
                        k = 14;
                        l = 6;
                    } else
                    if(goalDiff >= 2)
                    {
                        k = 9;
                        l = 5;
                    } else
                    if(goalDiff == 0)
                        if(SquadData.teams[0][6] <= 1)
                        {
                            k = 20;
                            l = 5;
                        } else
                        {
                            k = 25;
                            l = 4;
                        }
                    break;

                case 3:
                    MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
                    MenuScreen.textArgs[0][1] = MenuScreen.teamNames[(PlayerState.humanTeam() + 1) % 2];
                    MenuScreen.textArgs[0][5] = new TextBuffer(String.valueOf(RandomUtil.abs(goalDiff)));
                    hintMessageId = 435;
                    if(goalDiff < -2)
                    {
                        k = 21;
                        l = 2;
                    } else
                    if(goalDiff == -2)
                    {
                        k = 20;
                        l = 1;
                    } else
                    if(goalDiff == -1)
                    {
                        k = 19;
                        l = 1;
                    } else
                    if(goalDiff == 1)
                    {
                        k = 0;
                        l = 4;
                    } else
                    if(goalDiff == 2)
                    {
                        k = 4;
                        l = 3;
                    } else
                    if(goalDiff > 2)
                    {
                        k = 7;
                        l = 3;
                    } else
                    if(goalDiff == 0)
                        if(SquadData.teams[0][6] == 0)
                        {
                            k = 10;
                            l = 4;
                        } else
                        if(SquadData.teams[0][6] == 1)
                        {
                            k = 14;
                            l = 3;
                        } else
                        {
                            k = 17;
                            l = 2;
                        }
                    break;

                case 4:
                    hintMessageId = 458;
                    k = 0;
                    l = 1;
                    break;

                case 5:
                {
                    hintMessageId = 464;
                    l = 2;
                    int nameSet = PlayerState.scoringTeam == PlayerState.humanTeam() ? 0 : MenuScreen.awayNameOffset;
                    char name[] = MenuScreen.playerNames[nameSet][PlayerState.scorer[54] * 3];
                    MenuScreen.textArgs[0][0] = MenuScreen.toText(name, 0, -1);
                    hintVariant = 0 + (RandomUtil.next() & 0xff) % 2;
                    k = -1;
                    break;
                }

                case 6:
                    hintMessageId = 459;
                    k = 0;
                    l = 1;
                    break;

                case 7:
                    hintMessageId = 462;
                    k = 0;
                    l = 2;
                    break;

                case 8:
                    hintMessageId = 460;
                    MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
                    MenuScreen.textArgs[0][1] = MenuScreen.teamNames[(PlayerState.humanTeam() + 1) % 2];
                    if(SquadData.teams[PlayerState.humanTeam()][15] < SquadData.teams[(PlayerState.humanTeam() + 1) % 2][15])
                    {
                        k = 1;
                        l = 1;
                    } else
                    {
                        k = 0;
                        l = 1;
                    }
                    break;

                default:
                    break;
                }
                if(k >= 0)
                    hintVariant = k + (RandomUtil.next() & 0xff) % l;
            }
        }
    }

    public static void showFormationLine(int team, int line)
    {
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < line; i++)
            index += lineupCounts[team][i];

        buffer.setLength(0);
        for(int i = 0; i < lineupCounts[team][line] || line == 3 && i < lineupCounts[team][line] + lineupCounts[team][line + 1]; i++)
        {
            int nameSet = team == PlayerState.humanTeam() ? 0 : MenuScreen.awayNameOffset;
            char name[] = MenuScreen.playerNames[nameSet][lineupPos[team][index][2] * 3];
            index++;
            int len;
            for(len = 0; len < name.length && name[len] != '\0'; len++) { }
            for(int c = 0; c < len; c++)
                buffer.append(name[c]);

            buffer.append(' ');
            buffer.append(' ');
        }

        char text[] = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), text, 0);
        MenuScreen.textArgs[0][0] = MenuScreen.teamNames[team];
        MenuScreen.textArgs[0][1] = MenuScreen.toText(text, 0, text.length);
        MenuScreen.openScreen(6);
        MenuScreen.params[0] = line + 385;
        MenuScreen.params[1] = 0;
        MenuScreen.params[2] = 1;
        MenuScreen.dirty = 1;
        int delay = 24;
        if(line < 3)
            delay = 240;
        setPanelPhase(0, delay);
    }

    private static void initConfetti()
    {
        confettiCount = 64;
        confettiData = new int[256];
        int n = 0;
        int pos = 0;
        while(n < confettiCount) 
        {
            confettiData[pos] = 240 * (RandomUtil.next() & 0xff) >> 8;
            confettiData[pos + 1] = 320 * (RandomUtil.next() & 0xff) >> 8;
            int r = ((RandomUtil.next() & 3) << 6) + 64;
            int g = ((RandomUtil.next() & 3) << 6) + 64;
            int b = ((RandomUtil.next() & 3) << 6) + 64;
            confettiData[pos + 2] = r << 16 | g << 8 | b;
            confettiData[pos + 3] = 0;
            n++;
            pos += 4;
        }
        confettiLife = confettiCount << 8;
        if(PlayerState.matchMode == 1)
        {
            confettiOn = true;
            return;
        }
        confettiOn = false;
    }

    public static void showManagerReaction(int kind)
    {
        int j = -1;
        int k = 0;
        int goalDiff = SquadData.teams[PlayerState.humanTeam()][6] - SquadData.teams[(PlayerState.humanTeam() + 1) % 2][6];
        MenuScreen.textArgs[0][0] = MenuScreen.teamNames[PlayerState.humanTeam()];
        int owner = SquadData.ball[14];
        int player[] = SquadData.players[owner & 1][owner >> 1];
        int nameIndex = player[54];
        if(kind != 5)
            MenuScreen.textArgs[0][1] = MenuScreen.toText(MenuScreen.playerNames[(owner & 1) == PlayerState.humanTeam() ? 0 : MenuScreen.awayNameOffset][nameIndex * 3], 0, -1);
        switch(kind)
        {
        case 0:
            if(goalDiff <= -2)
            {
                managerAnimIdx = 5;
                j = 3;
                k = 3;
            } else
            if(goalDiff == -1)
            {
                managerAnimIdx = 4;
                j = 0;
                k = 3;
            } else
            if(goalDiff == 0)
            {
                managerAnimIdx = 3;
                j = 6;
                k = 4;
            } else
            if(goalDiff == 1)
            {
                managerAnimIdx = 2;
                j = 10;
                k = 3;
            } else
            if(goalDiff >= 2)
            {
                k = 2;
                managerAnimIdx = 2;
                j = 13;
            }
            break;

        case 1:
            if(goalDiff <= -2)
            {
                managerAnimIdx = 2;
                j = 19;
                k = 3;
            } else
            if(goalDiff == -1)
            {
                managerAnimIdx = 2;
                j = 15;
                k = 4;
            } else
            if(goalDiff == 0)
            {
                managerAnimIdx = 2;
                j = 22;
                k = 4;
            } else
            if(goalDiff == 1)
            {
                managerAnimIdx = 1;
                j = 26;
                k = 5;
            } else
            if(goalDiff >= 2)
            {
                managerAnimIdx = 1;
                j = 31;
                k = 2;
            }
            break;

        case 2:
            j = 33;
            k = 4;
            managerAnimIdx = 4;
            break;

        case 3:
            j = 37;
            k = 2;
            managerAnimIdx = 5;
            break;

        case 4:
            j = 39;
            k = 3;
            managerAnimIdx = 4;
            break;

        case 5:
            managerAnimIdx = 2;
            setPanelPhase(0, 42);
            break;

        case 6:
            managerAnimIdx = 0;
            break;

        case 7:
            managerAnimIdx = 1;
            break;

        case 8:
            managerAnimIdx = 0;
            j = pendingSlot;
            break;

        case 9:
            managerAnimIdx = 2;
            j = pendingSlot;
            break;

        default:
            break;
        }
        if(j >= 0)
        {
            MenuScreen.openScreen(8);
            if(kind != 8 && kind != 9)
            {
                messageBase = 466;
                messageSub = j + (RandomUtil.next() & 0xff) % k;
            } else
            {
                if(kind == 8)
                    messageBase = 509;
                else
                    messageBase = 551;
                messageSub = j;
            }
            MenuScreen.params[0] = messageBase + messageSub;
            MenuScreen.dirty = 1;
            // A negative phaseDelay makes setPanelPhase accept the switch whatever the current
            // phase.
            phaseDelay = -1;
            setPanelPhase(0, 42);
        }
    }

    private static void drawManagerIcon(Graphics g, boolean inPanel)
    {
        int x;
        int y;
        if(inPanel)
        {
            x = 40;
            y = transitionY + 54;
            if(PlayerState.matchMode == 5)
                managerAnimIdx = ModeState.managerMood;
            if(screenMode == 1 || screenMode == 2)
            {
                if(screenMode == 1)
                    g.setClip((240 - wipeTop) - wipeHeight, 0, wipeHeight, 320);
                else
                    g.setClip(wipeTop, 0, wipeHeight, 320);
                x += 40;
            } else
            {
                g.setClip(0, wipeTop, transitionW, wipeHeight);
            }
        } else
        if(PlayerState.phase == 1 && (PlayerState.subPhase & 0x7800000) != 0)
        {
            x = 1080 - cameraX;
            y = -18 - cameraY;
        } else
        if(PlayerState.matchMode == 5 && MenuScreen.screenId == 5)
        {
            if(screenMode == 1 || screenMode == 2)
            {
                if(screenMode == 1)
                    g.setClip((240 - wipeTop) - wipeHeight, 0, wipeHeight, 320);
                else
                    g.setClip(wipeTop, 0, wipeHeight, 320);
            } else
            {
                g.setClip(0, wipeTop, transitionW, wipeHeight);
            }
            x = 40;
            if(screenMode == 1 || screenMode == 2)
                x += 40;
            y = transitionY + 54;
            managerAnimIdx = ModeState.managerMood;
        } else
        {
            return;
        }
        int frame = managerTick / managerFrameRate[managerAnimIdx];
        managerSprite.draw(g, x, y, managerFrameMap[(managerAnimIdx << 1) + frame], 0, 20, 0);
    }

    public static void showMessageBox(int base, int variant)
    {
        MenuScreen.openScreen(7);
        MenuScreen.params[0] = base + variant;
        MenuScreen.dirty = 1;
        setPanelPhase(0, 84);
    }
}
