/**
 * Each instance is one game actor: its position is kept both as whole pixels (x, y) and as 8.8
 * fixed point (xFine, yFine), and xTarget/yTarget are target velocities that the live velocity
 * eases toward in update. Each update runs the animation channels against the actor, then steers,
 * moves, collides with 8-pixel tiles and releases the actor once it is far off camera. Scripts
 * reach game logic through performAction, whose numbered actions change this actor, the GameScreen
 * player or global counters, and often report a yes/no outcome in flag bit 32. The sight, ray and
 * aim helpers return extra results in static fields read right after the call, and all scratch
 * values are statics shared by every instance.
 */
final public class ActorScript {
    public boolean active,nearPlayer,colliding,flipped;
    /**
     * xFine/yFine are 8.8 fixed point and x = xFine>>8; xTarget/yTarget and xVel/yVel are
     * velocities in the same 1/256-pixel units, not positions.
     */
    public int xFine,yFine,x,y,xVel,yVel,xTarget,yTarget;
    /**
     * targetX/targetY is the pixel point updateMotion steers to; speed is in whole pixels and
     * scaled by 128 there.
     */
    public int speed,sprite,targetX,targetY,savedTargetX,savedTargetY;
    /**
     * hitLeft..hitBottom are hit-box edges relative to x,y. Bits of flags used here: 16 freezes
     * movement, 64 marks dead, 512 enables steering, 1024 faster approach, 2048 target reached,
     * 4096 collision tests, 8192 touched, 16384 tile collision, 32 action outcome.
     */
    public short hitLeft,hitRight,hitTop,hitBottom,flags,auxValue;
    public byte type,subtype,param,direction,routeIndex,routeEntry,groupId;
    public short health;
    /**
     * collisionFlags bits: 1 right wall, 2 left wall, 4 ground, 8 ceiling, all cleared each
     * update; 16 makes tile hits keep velocity for bouncing.
     */
    public byte heightOffset,collisionFlags;
    /**
     * Three channels always exist and start in different states; extraAnim stays null until a
     * caller sets it, and update only runs it when non-null.
     */
    public ScriptRunner animBody=new ScriptRunner(ScriptRunner.STATE_IDLE), animMain=new ScriptRunner(ScriptRunner.STATE_MOVE),
                        animOverlay=new ScriptRunner(ScriptRunner.STATE_JUMP), extraAnim;
    public ActorScript owner;
    /**
     * Scratch values for updateMotion only.
     */
    private static int t1,t2,t3,t4;
    
    public static int scriptCount=3;
    public static int[] scriptIds;
    /**
     * scriptIds needs scriptCount of at least 3, since three slots are written; the ids keep the
     * load order.
     */
    public static final void loadScripts()
    {
        ScriptRunner.reset();
        scriptIds=new int[scriptCount];
        scriptIds[0]=ScriptRunner.loadScript("bruce.scr");
        scriptIds[1]=ScriptRunner.loadScript("objects.scr");
        scriptIds[2]=ScriptRunner.loadScript("baddies.scr");
    }
    /**
     * Running reset leaves a new actor inactive, with speed 1 and routeIndex -1.
     */
    public ActorScript(){reset();}
    /**
     * Sets targets only; update moves xVel/yVel toward them by 128 per call.
     */
    public final void setVelocity(int vx,int vy){
        yTarget=vy; xTarget=vx;
    }
    /**
     * s is the speed along an axis, s2 the speed on each axis when diagonal; direction 0 is north
     * (negative y) and numbers go clockwise. Action 24 passes 256 and 240, so facing 3 gives
     * targets (240, 240). A direction outside 0-7 leaves the targets unchanged.
     */
    public final void moveInDirection(short s,short s2){
        switch(direction){
        case 0: setVelocity(0   ,-s   ); break;
        case 1: setVelocity(s2  ,-s2  ); break;
        case 2: setVelocity(s   , 0   ); break;
        case 3: setVelocity(s2, s2); break;
        case 4: setVelocity(0   , s   ); break;
        case 5: setVelocity(-s2 , s2  ); break;
        case 6: setVelocity(-s  , 0   ); break;
        case 7: setVelocity(-s2, -s2); break;
        }
    }
    public final void faceActor(ActorScript p){
        faceToward(p.x,p.y);
    }
    /**
     * Picks one of eight directions by comparing one axis against twice the other. Example: dx=10,
     * dy=-30 gives 30>20, so north (0); dy=-4 gives 8<10, so east (2); dy=-8 falls between, so
     * north-east (1). dx of 0 takes the west branch, and a zero offset ends as 5.
     */
    public final void faceToward(int x_,int y_){
        int dx=x_-x;
        int dy=y_-y;
        if(dx>0){ // east-ish
            if(dy<0){ // north-east
                if(-dy>dx<<1) direction=0;   // steep up
                else if(-(dy<<1)<dx) direction=2; // shallow east
                else direction=1;             // diagonal
            }else{ // south-east
                if(dy>dx<<1) direction=4;   // steep down
                else if(dy<<1<dx) direction=2; // shallow east
                else direction=3;             // diagonal
            }
        }else{ // west-ish
            if(dy<0){ // north-west
                if(-dy>-(dx<<1)) direction=0;
                else if(-(dy<<1)<-dx) direction=6; // shallow west
                else direction=7;
            }else{ // south-west
                if(dy>-dx<<1) direction=4;
                else if(dy<<1<-dx) direction=6; // shallow west
                else direction=5;
            }
        }
    }
    /**
     * health is a short. The 200 cap applies only when adding, so values set elsewhere (action 21)
     * can stay above it.
     */
    public final void adjustHealth(int delta){
        health+=delta;
        if(delta>0&&health>200) health=200; // cap at max
        if(health<=0){
            health=0;
            // Reaching zero only starts the death sequence for types 17 and 20 that are not
            // already dead (bit 64), and only if the random roll exceeds 5; otherwise health just
            // stays at 0.
            if(!((type==17||type==20)&&Display2.randomRange(0,10)>5&&(flags&64)==0)) return;
            GameScreen.hitCount++;
            if(type==20) animMain.setState((byte)52); else animMain.setState((byte)4);
            // Clearing ~1664 drops bits 128, 512 and 1024, so the corpse stops steering, then bit
            // 64 marks it dead.
            flags&=-1665; flags|=64;
            animBody.finished=true; extraAnim.finished=true; animOverlay.finished=true;
            direction=0;
        }
    }
    /**
     * turn counts quarter turns, so direction moves by 2*turn modulo 8. With y pointing down, turn
     * 1 maps (x,y) to (-y,x): a north target (0,-256) becomes east (256,0), matching direction 0
     * to 2.
     */
    public final void rotate(byte turn){
        // A turn counts quarters: two of the eight directions each.
        direction=(byte)(direction+(turn<<1)&7);
        if(turn==1){ tempA=xTarget; xTarget=-yTarget; yTarget=tempA; tempA=xVel; xVel=-yVel; yVel=tempA; }
        else if(turn==2||turn==-2){ xTarget=-xTarget; yTarget=-yTarget; xVel=-xVel; yVel=-yVel; }
        else if(turn==-1){ tempA=xTarget; xTarget=yTarget; yTarget=-tempA; tempA=xVel; xVel=yVel; yVel=-tempA; }
    }
    /**
     * Steers toward targetX/targetY on each axis. Farther than 2*speed pixels, the target velocity
     * is ±speed*128, while the live velocity (t3/t4) keeps its value. Nearer, both become the
     * distance shifted by 5 or 7, so the actor slows as it closes in. Example: speed 2, 10 px away
     * gives 256, halved to 128; 3 px away gives 3<<5=96, halved to 48.
     */
    public final void updateMotion(){
        t1=xTarget; t2=yTarget; t3=xVel; t4=yVel;
        tempA=(flags&1024)==0?5:7; // shift: 5 normal, 7 fast
        if(x>targetX){
            if(x-targetX>speed<<1) t1=-speed*128;
            else t3=t1=targetX-x<<tempA;
        }else if(x<targetX){
            if(targetX-x>speed<<1) t1=speed*128;
            else t3=t1=targetX-x<<tempA;
        }else t3=t1=0;
        if(y>targetY){
            if(y-targetY>speed<<1) t2=-speed*128;
            else t4=t2=targetY-y<<tempA;
        }else if(y<targetY){
            if(targetY-y>speed<<1) t2=speed*128;
            else t4=t2=targetY-y<<tempA;
        }else t4=t2=0;
        // (t>>2)*3 scales by 3/4 so a diagonal is not faster than a straight move; e.g. 256
        // becomes 192.
        if(t1!=0&&t2!=0){ // diagonal speed adjust
            t1=(t1>>2)*3; t2=(t2>>2)*3;
            t3=(t3>>2)*3; t4=(t4>>2)*3;
        }
        // The final >>1 halves every result, including the live velocity carried over in the far
        // case.
        xTarget=t1>>1; yTarget=t2>>1;
        xVel=t3>>1; yVel=t4>>1;
        // Bit 2048 is set but never cleared here; until the target is reached the actor keeps
        // facing it.
        if(x==targetX&&y==targetY){
            flags|=2048; // reached target
        } else faceToward(targetX,targetY);
    }
    public final void update(){
        // Only non-player actors that are active, marked colliding and carry bit 4096 test the
        // player. The return value is dropped, but collidesWith sets bit 8192 on both, which
        // action 7 reads.
        if(this!=GameScreen.player&&active&&colliding&&(flags&4096)!=0) collidesWith(GameScreen.player);
        // Scripts run before the active check, so a script that clears active this update gets the
        // actor reset at once.
        animBody.execute(this); animMain.execute(this); animOverlay.execute(this);
        if(extraAnim!=null) extraAnim.execute(this);
        if(!active){ reset(); return; } // not active, reset and skip
        if((flags&512)!=0) updateMotion();
        switch(type){
        // A type 16 actor sends action 13 to overlapping live actors of types 17 and 18 (and 20 on
        // stage 9), then hurts the player through setState(11) when sprites[0] overlaps it,
        // starting a 32-tick cooldown.
        case 16:
            if(GameScreen.stage==9) triggerActors((byte)20,(byte)13);
            triggerActors((byte)17,(byte)13); triggerActors((byte)18,(byte)13);
            if(GameScreen.hitCooldown==0&&(GameScreen.sprites[0].flags&64)==0&&collidesWith(GameScreen.sprites[0])){
                setState((byte)11); GameScreen.hitCooldown=32;
            }
            break;
        }
        // Bit 16 skips easing, integration and tile collision, so a frozen actor keeps its
        // position whatever its velocities.
        if((flags&16)==0){
            // Easing moves velocity 128 units (half a pixel per update) toward the target and
            // clamps so it never overshoots: 0 toward 300 goes 128, 256, 300.
            if(xVel>xTarget){ xVel-=128; if(xVel<xTarget) xVel=xTarget; }
            else if(xVel<xTarget){ xVel+=128; if(xVel>xTarget) xVel=xTarget; }
            if(yVel>yTarget){ yVel-=128; if(yVel<yTarget) yVel=yTarget; }
            else if(yVel<yTarget){ yVel+=128; if(yVel>yTarget) yVel=yTarget; }
            xFine+=xVel; yFine+=yVel;
            // >>8 floors, so negative fine coordinates round toward negative infinity.
            x=xFine>>8; y=yFine>>8;
            // hitRight is the probe distance on all four sides.
            short extra=hitRight; // hit extent
            if((flags&16384)!=0){
                // Clearing only the low four bits keeps bit 16, so a bounce started by action 6
                // survives into later updates.
                collisionFlags&=-16;
                if(yVel>0){ // moving down
                    if(isBlocked(x,y,0,extra)){
                        // Snaps to the tile grid: with extra=4 and y=13, (13+4)/8*8=16, minus 4
                        // gives y=12, and yFine is rebuilt so the next update starts from the
                        // snapped pixel.
                        y=(y+extra)/8*8; y-=extra; yFine=y<<8;
                        // -32768 sets bit 15 of the short flags on any tile hit; nothing here
                        // clears it.
                        flags|=-32768; collisionFlags|=4; // hit ground
                        // Without the bounce bit the blocked axis stops dead; with it the velocity
                        // is kept so action 6 can reflect it.
                        if((collisionFlags&16)==0){ yTarget=0; yVel=0; }
                    }
                } else if(yVel<0){ // moving up
                    if(isBlocked(x,y,0,-extra)){
                        // Upward snap: y=13, extra=4 gives (9/8)*8=8, +4, +8 = 20, one tile below
                        // the blocking row.
                        y=(y-extra)/8*8; y+=extra; y+=8; yFine=y<<8;
                        flags|=-32768; collisionFlags|=8; // hit ceiling
                        if((collisionFlags&16)==0){ yTarget=0; yVel=0; }
                    }
                }
                if(xVel>0){ // moving right
                    if(isBlocked(x,y,extra,0)){
                        x=(x+extra)/8*8; x-=extra; xFine=x<<8;
                        flags|=-32768; collisionFlags|=1; // hit right wall
                        if((collisionFlags&16)==0){ xTarget=0; xVel=0; }
                    }
                } else if(xVel<0){ // moving left
                    if(isBlocked(x,y,-extra,0)){
                        x=(x-extra)/8*8; x+=extra; x+=8; xFine=x<<8;
                        flags|=-32768; collisionFlags|=2; // hit left wall
                        if((collisionFlags&16)==0){ xTarget=0; xVel=0; }
                    }
                }
            }
        }
        // Release happens outside a window from 48 px left/above the camera to 136 px right and
        // 152 px below it.
        if(x<GameScreen.cameraX-48||x>GameScreen.cameraX+136||y<GameScreen.cameraY-48||y>GameScreen.cameraY+152) GameScreen.releaseActor(this);
    }
    /**
     * Axis-aligned box overlap with strict comparisons, so boxes that only share an edge do not
     * count; a hit marks both actors with bit 8192.
     */
    private boolean collidesWith(ActorScript other){
        if(x+hitLeft<other.x+other.hitRight&&x+hitRight>other.x+other.hitLeft&&y+hitTop<other.y+other.hitBottom&&y+hitBottom>other.y+other.hitTop){
            flags|=8192; other.flags|=8192; return true;
        }return false;
    }
    /**
     * Scans the first 24 sprite slots and sends action newState, with arg and extra of -1, to
     * every live, collision-enabled actor of the given type that overlaps this one.
     */
    private void triggerActors(byte kind,byte newState){
        for(int idx=0;idx<24;idx++){
            if(GameScreen.sprites[idx].active&&GameScreen.sprites[idx].type==kind&&(GameScreen.sprites[idx].flags&4096)!=0&&(GameScreen.sprites[idx].flags&64)==0&&collidesWith(GameScreen.sprites[idx])){
                GameScreen.sprites[idx].performAction(newState,(byte)-1,(byte)-1);
            }
        }
    }
    /**
     * Adds the offset in pixels, then divides by 8 to get the tile; Java division truncates toward
     * zero.
     */
    public static final boolean isBlocked(int px,int py,int ox,int oy){
        return GameScreen.isBlocked((px+ox)/8,(py+oy)/8);
    }

    // --- Line of sight ------------------------------------------------------------
    // Steps from this actor toward the target one pixel at a time (8.8 fixed point)
    // and tests every newly entered 8-pixel tile with GameScreen.isBlocked.
    // Out: hitX, hitY (blocking tile position, or the target if the path is clear)

    public static int tdx, tdz;
    /**
     * Written by castRay: the centre of the blocking tile, or the target point when the path is
     * clear.
     */
    public static int hitX, hitY;

    /**
     * Besides the result, leaves tdx/tdz and hitX/hitY set for the caller.
     */
    public final boolean hasLineOfSight(ActorScript other) {
        return castRay(other.x, other.y);
    }

    /**
     * Steps one pixel (256 units) at a time along the longer axis, with the other axis moving
     * (minor<<8)/major per step, and tracks the position inside the current 8-pixel tile (0..2048)
     * to tell when a new tile is entered. Example: from x=4 to x=20 on the same row, the offset
     * starts at 1024; after five steps it is 2304, so cellX advances and only that new tile is
     * tested.
     */
    public final boolean castRay(int tx, int ty) {
        tdx = (tx - x);
        tdz = (ty - y);
        // A zero offset is replaced by 1 so the divisions below never divide by zero.
        if (tdx == 0) tdx = 1;
        if (tdz == 0) tdz = 1;

        rayX = xFine; rayY = yFine;
        // The starting tile itself is never tested; only tiles entered along the way.
        raySubX = (x % 8) << 8; raySubY = (y % 8) << 8;
        cellX = x / 8; cellY = y / 8;

        boolean changed = false;

        if (Math.abs(tdx) > Math.abs(tdz)) {
            if (tdx < 0) stepX = -1; else stepX = 1;
            rayStepX = stepX << 8;
            rayStepY = (tdz << 8) / Math.abs(tdx);
            // When the per-step minor move rounds to 0 (e.g. (1<<8)/300), stepY is still 1 but
            // raySubY never changes, so that axis never crosses.
            if (rayStepY < 0) stepY = -1; else stepY = 1;
            rayCount = Math.abs(tdx);
        } else {
            if (tdz < 0) stepY = -1; else stepY = 1;
            rayStepY = stepY << 8;
            rayStepX = (tdx << 8) / Math.abs(tdz);
            if (rayStepX < 0) stepX = -1; else stepX = 1;
            rayCount = Math.abs(tdz);
        }

        for (int step = 0; step < rayCount; step++) {
            rayX += rayStepX; rayY += rayStepY;
            raySubX += rayStepX; raySubY += rayStepY;

            // An offset of exactly 2048 does not count as a crossing until the next step pushes it
            // past.
            if (raySubX > 2048 || raySubX < 0) {
                cellX += stepX; changed = true;
                if (raySubX < 0) raySubX += 2048; else raySubX -= 2048;
            }
            if (raySubY > 2048 || raySubY < 0) {
                cellY += stepY; changed = true;
                if (raySubY < 0) raySubY += 2048; else raySubY -= 2048;
            }
            if (changed) {
                if (GameScreen.isBlocked(cellX, cellY)) {
                    // +4 puts the reported point at the centre of the blocked tile.
                    hitX = cellX * 8 + 4;
                    hitY = cellY * 8 + 4;
                    return false;
                }
                changed = false;
            }
        }
        // A clear path reports the target itself.
        hitX = tx; hitY = ty;
        return true;
    }

    // --- Sight check --------------------------------------------------------------
    // True when the target lies within range*8 pixels and on the side this actor faces.

    private static int rayStepX, rayStepY, rayCount, rayX, rayY, raySubX, raySubY, cellX, cellY;

    /**
     * range is in tiles; 12 tiles is 96 pixels.
     */
    public final boolean canSee(ActorScript other, int range) {
        return isInSight(other.x, other.y, range);
    }

    private static int distSq;
    private static byte stepX, stepY;
    private static int relDx, relDy;

    /**
     * First a squared-distance test against (8*range)^2 (range 12 gives 9216, i.e. 96 px), then a
     * facing test: straight directions accept a half-plane, diagonals a quadrant, and zero offsets
     * count as inside. A direction outside 0-7 returns false.
     */
    public final boolean isInSight(int tx, int ty, int range) {
        int maxDistSq = (8 * 8) * (range * range);
        relDx = tx - x;
        relDy = ty - y;
        distSq = relDx * relDx + relDy * relDy;

        if (distSq > maxDistSq) return false;
        switch (direction) {
        case 0: if (relDy <= 0) return true; break;          // north
        case 1: if (relDx >= 0 && relDy <= 0) return true; break; // north-east
        case 2: if (relDx >= 0) return true; break;          // east
        case 3: if (relDx >= 0 && relDy >= 0) return true; break; // south-east
        case 4: if (relDy >= 0) return true; break;          // south
        case 5: if (relDx <= 0 && relDy >= 0) return true; break; // south-west
        case 6: if (relDx <= 0) return true; break;          // west
        case 7: if (relDx <= 0 && relDy <= 0) return true; break; // north-west
        }
        return false;
    }

    // --- Aim point ----------------------------------------------------------------
    // Point dist pixels ahead in the facing direction (dist*3/4 on each axis when
    // facing diagonally).
    // Out:  aimX, aimY

    public static int aimX, aimY;

    /**
     * Diagonal offsets use (dist>>2)*3 on each axis, so dist 40 gives 30 and dist 10 truncates to
     * 6.
     */
    public final void computeAim(int dist) {
        tempA = (dist >> 2) * 3;
        switch (direction) {
        case 0: aimX = x;      aimY = y - dist; break; // north
        case 1: aimX = x + tempA; aimY = y - tempA;   break; // north-east
        case 2: aimX = x + dist; aimY = y;       break; // east
        case 3: aimX = x + tempA; aimY = y + tempA;   break; // south-east
        case 4: aimX = x;      aimY = y + dist;  break; // south
        case 5: aimX = x - tempA; aimY = y + tempA;   break; // south-west
        case 6: aimX = x - dist; aimY = y;       break; // west
        case 7: aimX = x - tempA; aimY = y - tempA;   break; // north-west
        }
    }

    // --- Reset ------------------------------------------------------------------
    public final void reset(){
        flipped=false; active=false; nearPlayer=false; colliding=false;
        // The three fixed channels are stopped and reused; extraAnim is dropped instead.
        animBody.stop(); animMain.stop(); animOverlay.stop();
        extraAnim=null;
        flags=0;
        routeIndex=routeEntry=(byte)-1;
        type=subtype=param=direction=0;
        owner=null;
        speed=1;
        yTarget=xTarget=xVel=yVel=0;
        health=0;
        collisionFlags=0; heightOffset=0; sprite=0;
    }
    private static int tempDx,tempDz; // offset temps
    private static int tempA;       // general temp
    private static int tempLimit;     // intermediate for distance calcs

    // --- Collision check ---------------------------------------------------------
    public final void checkCollision(){
        if(nearPlayer){
            colliding=false;
            int id=0;
            if((flags&16)==0){
                try{
                    id=GameScreen.queueSprite((short)(x-GameScreen.cameraX),(short)(y-GameScreen.cameraY-heightOffset),(short)sprite,(byte)direction,-1,(byte)1,flipped);
                }catch(Exception e){System.out.println(e+":::"+groupId);}
            }else id=GameScreen.queueSprite((short)(x-GameScreen.cameraX),(short)(y-GameScreen.cameraY-heightOffset),(short)sprite,(byte)direction,-1,(byte)17,flipped);
            if(id!=-1) colliding=true;
            // With bit 128, auxValue is queued as a second layer tied to the main sprite's id.
            if((flags&128)!=0&&auxValue!=0) if(GameScreen.queueSprite((short)(x-GameScreen.cameraX),(short)(y-GameScreen.cameraY-heightOffset),(short)auxValue,(byte)direction,id,(byte)5,flipped)!=-1) colliding=true;
            // The low two flag bits, minus one, give an extra sprite index drawn at ground level
            // (no heightOffset) facing 0.
            if((flags&3)!=0) if(GameScreen.queueSprite((short)(x-GameScreen.cameraX),(short)(y-GameScreen.cameraY),(short)((flags&3)-1),(byte)0,id,(byte)5,flipped)!=-1) colliding=true;
        }else{
            tempDx=x-GameScreen.cameraX; tempDz=y-GameScreen.cameraY;
            if(tempDx+hitRight<0||tempDx+hitLeft>80||tempDz+hitBottom<0||tempDz+hitTop>88) colliding=false;
            else colliding=true;
        }
    }
    /**
     * Only for actors that will not be updated or reset again, since both use these channels.
     */
    public final void releaseAnims(){animBody=null;animMain=null;animOverlay=null;extraAnim=null;}
    // --- Action dispatch ---------------------------------------------------------
    private static int absDx,absDy;
    /**
     * Script hook: action chooses the effect; param, arg and the flags feed it, and bit 32 carries
     * many results back.
     */
    public final void performAction(byte action,byte arg,byte extra)
    {
        switch(action){
        case 0: // collect item
            switch(param){ // reference value
                // param selects the item kind collected.
                case 0: GameScreen.healthPickups++; GameScreen.changeHealth(50); Display2.playSound(0,false); break;
                case 1: GameScreen.doorKeys++; Display2.playSound(3,false); break;
                // The grenade pickup also runs action 19 so its hint shows once.
                case 2: GameScreen.grenadePickups++; GameScreen.grenades+=4; Display2.playSound(1,false); performAction((byte)19,(byte)0,(byte)0); break;
                // Ammo is capped at 99 only after adding, so 90 + 25 ends at 99.
                case 3: GameScreen.ammoPickups++; GameScreen.ammo+=25; if(GameScreen.ammo>99) GameScreen.ammo=99; Display2.playSound(2,false); break; //ammo
                case 4: GameScreen.lives++; Display2.playSound(4,false); break;
                case 5: GameScreen.bonusActive=true; Display2.showPopup(10,76,64,5,true); break;
                case 6: GameScreen.attackLevel++; Display2.showPopup(12,76,64,5,true); break;
                case 7: GameScreen.speedLevel++; Display2.showPopup(13,76,64,5,true); break;
            }
            break;
        // arg is a byte, so one call changes health by at most 128; a negative arg heals.
        case 1: adjustHealth(-arg); break;
        // Hurts the player directly and clamps at 0, without adjustHealth's cap or death handling.
        case 2: GameScreen.player.health-=arg; if(GameScreen.player.health<0) GameScreen.player.health=0;  Display2.playSound(0,true); break;
        case 3: Display2.showPopupSimple(param,76,64,5); break; // message popup
        case 4: GameScreen.messageShown=true;GameScreen.messageId=param; break;
        case 5: GameScreen.countdown=2; setState((byte)0); break;
        // Bounce: sets bit 16 so tile hits keep velocity, scales both axes by 122/128 (256 becomes
        // 244), then reverses x after a wall hit (bits 1|2) and y after a ground or ceiling hit
        // (bits 4|8) from this update.
        case 6:collisionFlags|=16;xTarget=xVel=xVel*122>>7; yTarget=yVel=yVel*122>>7;
            if((collisionFlags&3)!=0) xTarget=xVel=-xVel;
            if((collisionFlags&12)!=0) yTarget=yVel=-yVel;
            break;
        // Within a Manhattan distance of 24 the player is near. While near, type toggles: 0
        // becomes 1 when this update saw an overlap (bit 8192), and any state falls back to 0
        // without one.
        case 7:
            absDx=Math.abs(GameScreen.player.x-x);
            absDy=Math.abs(GameScreen.player.y-y);
            if(absDx+absDy>24)nearPlayer=false;
            else{
                nearPlayer=true;
                // The use hint is raised once per game, guarded by flagUseHintShown.
                if(GameScreen.bubbleTimer==0&&(GameScreen.stateFlags&GameScreen.flagUseHintShown)==0){
                    GameScreen.stateFlags|=GameScreen.flagUseHintShown;
                    GameScreen.effectTimer=15;
                    GameScreen.effectId=0;
                }
                if((flags&8192)!=0){if(type==0){type=1;animMain.finished=true;}}
                else{animMain.finished=false;type=0;}
            }
            // Bit 8192 is cleared every call, so each update needs a fresh overlap.
            flags&=-8193;
            // Hold-to-use: a new press of key 11 puts the player in state 2 and starts the gauge;
            // holding raises gaugeValue each call; release returns the player to state 0 and hides
            // the gauge. A dead player cancels it.
            if(type==1){
                if((GameScreen.player.flags&64)!=0){GameScreen.gaugeValue=-1;GameScreen.gaugeShown=false;return;}
                else if(GameScreen.player.type!=2){
                    if(Display2.isKeyJustPressed(11)){setState((byte)2); GameScreen.gaugeValue++;} //# key
                }
                else if(Display2.isKeyHeld(11)) GameScreen.gaugeValue++;
                else{
                    setState((byte)0);
                    GameScreen.gaugeValue=-1;
                    GameScreen.gaugeShown=false;
                }
                // gaugeValue counts updates the button was held; passing gaugeMax completes the
                // interaction.
                if(GameScreen.gaugeValue>GameScreen.gaugeMax){
                    // On completion, param 0 counts down an objective; -2 rolls a random item (or
                    // -1); -1 and -3 show bubbles; any other value spawns that actor kind at the
                    // player.
                    int item=0;
                    if(param!=0){
                        if(param==-2){
                            switch(Display2.randomRange(0,4)){
                                case 0: item=40; break;
                                case 1: item=42; break;
                                case 2: item=43; break;
                                case 3:
                                default: item=-1; break;
                            }
                            // The roll is stored in param, replacing -2.
                            param=(byte)item;
                        }
                        switch(param){
                        case -3: GameScreen.showBubble((byte)47); break;
                        case -1: GameScreen.showBubble((byte)45); break;
                        default:GameScreen.spawnActor(param,GameScreen.player.x,GameScreen.player.y,-1,-1,false);
                        }
                    }else{
                        GameScreen.showBubble((byte)74);
                        // When objectivesLeft reaches exactly 0, flagObjectivesDone is raised.
                        GameScreen.objectivesLeft--;
                        if(GameScreen.objectivesLeft==0) GameScreen.stateFlags|=GameScreen.flagObjectivesDone;
                    }
                    GameScreen.gaugeValue=0;
                    setState((byte)0);
                    GameScreen.gaugeValue=-1;
                    GameScreen.gaugeShown=false;
                    // The used object deactivates and frees its owner by clearing the owner's bit
                    // 256 (see action 16).
                    active=false;
                    if(owner!=null){owner.flags&=-257;owner=null;}
                }
            }
            break;
        // Moves the player out along y on the side it is on. Example: this y=100, hitBottom=8,
        // player hitTop=-4 and player below: y becomes 111, so its top at 107 is one pixel above
        // this bottom edge at 108.
        case 8: //stop on player y-axis
            if(GameScreen.player.y>y) GameScreen.player.y=y+hitBottom-GameScreen.player.hitTop-1;
            else GameScreen.player.y=y+hitTop-GameScreen.player.hitBottom+1;
            GameScreen.player.yFine=GameScreen.player.y<<8;
            checkDoor();
            break;
        case 9://stop on player x-axis
            // Same as action 8 along x, using the left and right edges.
            if(GameScreen.player.x>x) GameScreen.player.x=x+hitRight-GameScreen.player.hitLeft-1;
            else GameScreen.player.x=x+hitLeft-GameScreen.player.hitRight+1;
            GameScreen.player.xFine=GameScreen.player.x<<8;
            checkDoor();
            break;
        // Bit 64 stops further interaction with a rescued hostage.
        case 10:GameScreen.rescueHostage(param); flags|=64; break;
        case 11: //baddy searching for player
            // Needs the player within 12 tiles on the facing side, alive (no bit 64) and off hit
            // cooldown.
            if(!canSee(GameScreen.player,12))return;
            if((GameScreen.player.flags&64)==0&&GameScreen.hitCooldown<=0){
                if(hasLineOfSight(GameScreen.player)){
                    tempA=tdx*tdx+tdz*tdz;
                    // 64 to 9216 squared is 8 to 96 pixels; inside that band a roll below 85 hurts
                    // the player.
                    if(tempA>9216||tempA<64) return;
                    if(Display2.randomRange(0,100)<85)setState((byte)7);
                }else{
                    tempA=hitX*hitX+hitY*hitY;
                    if(tempA>9216||tempA<64) return;
                }
                // The shared waypoint becomes this actor's position and bit 32 reports success.
                setWaypoint(x,y);
                flags|=32; //waypoint active
            }
            break;
        case 12: GameScreen.explode(x,y); break;
        // Types 17 and 20 lose 10 health and play a hit animation unless subtype 81 or already
        // dead; type 18 only reports the hit in bit 32.
        case 13: //shot by player
            switch(type){
                case 17: adjustHealth(-10);
                    if(subtype!=81) if((flags&64)==0) animBody.setState((byte)5);
                    break;
                case 18: flags|=32; //shot
                    break;
                case 20: adjustHealth(-10);
                    if(subtype!=81) if((flags&64)==0) animBody.setState((byte)51);
                    break;
            }
            break;
        case 14: //hit by player
            switch(type){
                case 20:
                    // Damage is arg; if the baddy survives it is halted and bit 512 is cleared, so
                    // it stops steering.
                    if(subtype!=81) if((flags&64)==0){adjustHealth(-arg); if((flags&64)==0){
                        yVel=0;yTarget=0;xVel=0;xTarget=0;flags&=-513;animBody.setState((byte)51);
                        }}
                    break;
                case 17:
                    adjustHealth(-arg);
                    if(subtype!=81) if((flags&64)==0) animBody.setState((byte)5);
                    break;
            }
            break;
        // Masking keeps the sprite index in 0-255 even for a negative param.
        case 15:sprite=(short)(param&0xff); break;
        // Spawns actor kind param 4 px below and records this actor as its owner; param -1 clears
        // bit 256 instead. A failed spawn changes nothing.
        case 16: //spawn an object below
            if(param!=-1)
            {
                ActorScript actor;
                if((actor=GameScreen.spawnActor(param,x,y+4,-1,-1,false))!=null)
                    actor.owner=this;
                else break;
            }else flags&=-257;
            break;
        // Like action 8 but with +1 on both sides; the exit opens (bit 32) only when both
        // objectives and hostages are done, otherwise a bubble explains.
        case 17: // touched player
            if(GameScreen.player.y>y) GameScreen.player.y=y+hitBottom-GameScreen.player.hitTop+1;
            else GameScreen.player.y=y+hitTop-GameScreen.player.hitBottom+1;
            GameScreen.player.yFine=GameScreen.player.y<<8;
            if((GameScreen.stateFlags&(GameScreen.flagObjectivesDone|GameScreen.flagHostagesFreed))==(GameScreen.flagObjectivesDone|GameScreen.flagHostagesFreed)) flags|=32; //exit opens
            else GameScreen.showBubble((byte)46);
            break;
        case 18:// set flip flag once
            // stateFlags bits make these popups show once per game.
            if((GameScreen.stateFlags&GameScreen.flagFlipped)==0){
                GameScreen.stateFlags|=GameScreen.flagFlipped;
                Display2.showPopupSimple(20,76,64,5);
            }
            break;
        case 19:// grenade hint, once
            if((GameScreen.stateFlags&GameScreen.flagGrenadeHintShown)==0)
            {
                GameScreen.stateFlags|=GameScreen.flagGrenadeHintShown; Display2.showPopupSimple(21,76,64,5);
            }
            break;
        case 20:// level cleared
            // Level end: long countdown, player faces south, and the marker sits at a fixed offset
            // from this actor; it falls through into case 26's break.
            GameScreen.countdown=128; setState((byte)0);
            GameScreen.player.direction=4; // face south
            GameScreen.markerX=(short)(x-19);
            GameScreen.markerY=(short)(y-27);
        case 26:
            break;
        case 21://set health from stage
            // Stage 6 gets 600; otherwise 50 + 10*stage, so stage 3 gives 80.
            if(GameScreen.stage==6){ health=600; break;}
            health=(short)(50+GameScreen.stage*10);
            break;
        case 22://loop count
            animMain.loopCount=GameScreen.maxAmmo;
            break;
        case 23://check for ammo
            // Bit 32 set means out of ammo; cleared otherwise.
            if(GameScreen.ammo==0){ flags|=32; break;} // get waypoint
            flags&=-33; //clear waypoint
            break;
        case 24://move in facing direction
            moveInDirection((short)256,(short)240);break;
        case 25: //check if value is behind player value
            // Clears bit 32 when this actor's bottom is above the player's top, or on stage 8 at
            // tick 48; otherwise the bit is left as it was.
            if((y+hitBottom<GameScreen.player.y+GameScreen.player.hitTop)||
              ((GameScreen.stage==8)&&(Display2.tickCount==48))){
                flags&=-33; // clear waypoint
                break;
            }
            break;
        case 27: GameScreen.bubbleTimer=32;
            GameScreen.bubbleType=(short)(param&0xff);
            GameScreen.bubbleOwner=this;
            break;
        case 28: //autopilot
            GameScreen.autoPilot=true;
            setState((byte)0);
            break;
        case 29: //Release autopilot
            if(GameScreen.stage==3){Display2.showPopupSimple(34,76,64,5);}
            else if(GameScreen.stage==8){Display2.showPopupSimple(36,76,64,5);}
            // All key states are cleared before control returns to the player.
            Display2.clearAllKeys();
            GameScreen.autoPilot=false;
            break;
        case 30: checkWaypoint(); break;
        case 31:
            // Revive is ignored in phases 3 and 4; otherwise it clears the player's dead bit,
            // restores state 0, adds 200 health, gives at least 25 ammo and a 48-tick hit
            // cooldown.
            if(GameScreen.phase==3||GameScreen.phase==4) return;
            GameScreen.player.flags&=-65;
            GameScreen.player.flags|=128;
            GameScreen.player.extraAnim.setState((byte)7);
            GameScreen.player.type=0;
            GameScreen.changeHealth(200);
            GameScreen.hitCooldown=48;
            GameScreen.crosshairShown=false;
            if(GameScreen.ammo<25)GameScreen.ammo=25;
            GameScreen.showBubble((byte)Display2.randomRange(24,28));
            break;
        case 32:if(Display2.randomRange(0,2)!=0) break;
            GameScreen.bubbleTimer=32;
            GameScreen.bubbleType=(byte)(14+Display2.randomRange(0,4));
            GameScreen.bubbleOwner=this;
            break;
        case 33: GameScreen.shotCount++; break;
        // Fires actor kind 11 toward the player: velocity is offset/18 pixels per update, shifted
        // to 8.8. Example: 90 px right gives 5, so 1280. Bit 32 is set even when the spawn fails.
        case 34://fire projectile at player
            GameScreen.cooldownTicks=160;
            ActorScript actor;
            if((actor=GameScreen.spawnActor(11,x,y,-1,-1,false))!=null)
            {
                computeAim(40);
                actor.xVel=actor.xTarget=(GameScreen.player.x-x)/18<<8; // fixed-point velocity
                actor.yVel=actor.yTarget=(GameScreen.player.y-y)/18<<8;
            }
            flags|=32;
            break;
        // Decides whether to fire: clears bit 32, then needs no cooldown, a live player, stage 1
        // or more, a roll of at most 26+2*stage and a clear line of sight.
        case 35:flags&=-33;
            if(GameScreen.cooldownTicks!=0) break;
            if((GameScreen.player.flags&64)!=0||GameScreen.hitCooldown>0) break;
            if(GameScreen.stage<1||Display2.randomRange(0,100)>26+(GameScreen.stage*2)) break;
            if(!hasLineOfSight(GameScreen.player)) break;
            tempA=tdx*tdx+tdz*tdz; // dist squared
            // Range grows with stage: stage 6 gives 9216 + 2304 = 11520, and the minimum is 1600
            // (40 px).
            tempLimit=9216+(9216*GameScreen.stage)/24; //max range
            if(tempA<tempLimit&&tempA>1600){
                flags|=32; //active
            }
            break;
        // Blink period is (Manhattan distance - 8)>>2, at least 1; at distance 48 it is 10, so
        // sprite 44 shows on 2 ticks of every 10 and more often as the player gets closer.
        case 36:
            tempA=Math.abs(x-GameScreen.player.x)+Math.abs(y-GameScreen.player.y);
            tempA-=8;tempA>>=2;
            if(tempA<1) tempA=1;
            if(Display2.tickCount%tempA<2) sprite=44;
            flags&=-33; // clear active
            if((flags&8192)!=0){
                flags|=32;
                break;
            }
            break;
        // Within Manhattan 32, a 0 roll in 0..1000 sets bit 32.
        case 38:
            flags&=-33; // clear active
            tempA=Math.abs(x-GameScreen.player.x)+Math.abs(y-GameScreen.player.y);
            if(tempA<32){
                if(Display2.randomRange(0,1000)==0){
                    flags|=32;  // active
                    break;
                }
            }
            break;
        case 39:// push player down
            GameScreen.player.y+=4;
            GameScreen.player.yFine=GameScreen.player.y<<8;
            break;
        case 40: // say message
            GameScreen.showBubble(arg); break;
        // Frees every hostage at once and moves the game to phase 6 after a countdown of 16.
        case 41:
            GameScreen.hostagesLeft=0; GameScreen.stateFlags|=GameScreen.flagHostagesFreed;
            GameScreen.phase=6; GameScreen.countdown=16; break;
        }
    }

    // --- Item check after blocking the player (actions 8 and 9) -----------------
    private void checkDoor() {
        switch (param) {
        case 0: flags|=32; break;
        case 1: if(GameScreen.doorKeys>0){GameScreen.showBubble((byte)29);--GameScreen.doorKeys;flags|=32;Display2.playSound(3,true);}else GameScreen.showBubble((byte)39); break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if(GameScreen.attackLevel>=1+(param-2)) {GameScreen.showBubble((byte)30);flags|=32;}
            else if(GameScreen.attackLevel==0) GameScreen.showBubble((byte)40);
            else GameScreen.showBubble((byte)42);
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            if(GameScreen.speedLevel>=1+(param-9)) {GameScreen.showBubble((byte)31);flags|=32;}
            else if(GameScreen.speedLevel==0) GameScreen.showBubble((byte)41);
            else GameScreen.showBubble((byte)43);
            break;
        case 15:
            if(GameScreen.bonusActive){GameScreen.showBubble((byte)32);flags|=32;}
            else{GameScreen.showBubble((byte)44);}
            break;
        default: break;
        }
    }
    // --- Set player state -------------------------------------------------------
    public final void setState(byte state){
        if(GameScreen.player.type==state) return;
        GameScreen.player.type=state;
        switch(state){
        case 0:
            GameScreen.player.animMain.setState((byte)0);
            GameScreen.player.extraAnim.setState((byte)7); GameScreen.crosshairShown=false;
            break;
        case 1:
            GameScreen.player.animMain.setState((byte)1);
            GameScreen.player.extraAnim.setState((byte)8); GameScreen.crosshairShown=false;
            break;
        case 2: // using an object
            GameScreen.gaugeShown=true; GameScreen.gaugeValue=0;
            GameScreen.player.animMain.setState((byte)2);
            GameScreen.player.extraAnim.setState((byte)7);
            // Players face the actor being used when its groupId is -1, otherwise north.
            if(groupId==-1) GameScreen.player.faceActor(this);
            else GameScreen.player.direction=0;
            break;
        case 3:
            GameScreen.player.animMain.setState((byte)3);
            GameScreen.player.extraAnim.setState((byte)7);
            break;
        case 4:
            GameScreen.player.animMain.setState((byte)3);
            GameScreen.player.extraAnim.setState((byte)8);
            break;
        case 5: // aiming a grenade
            GameScreen.crosshairShown=true;
            GameScreen.acquireTarget(8);
            GameScreen.player.animMain.setState((byte)4);
            break;
        case 6:
            GameScreen.player.animMain.setState((byte)5);
            break;
        case 7: // hurt
            GameScreen.hurtCount++; GameScreen.player.animMain.setState((byte)9);
            GameScreen.crosshairShown=false;
            GameScreen.chargeTicks=0;
            GameScreen.gaugeShown=false;
            GameScreen.gaugeValue=-1;
            // Damage scales with stage: stage 5 takes 43.
            GameScreen.changeHealth(-(33+(GameScreen.stage*2))); break;
        // States 8, 9 and 10 kill the player: a life is lost if any remain, otherwise the curtain
        // and game-over phase. State 9 with lives left changes neither phase nor countdown.
        case 8:GameScreen.player.animMain.setState((byte)9);
            GameScreen.player.flags|=64; GameScreen.player.direction=0;
            if(GameScreen.lives>0){GameScreen.lives--;GameScreen.phase=1;}
            else{GameScreen.curtainShown=true;GameScreen.phase=2;}
            GameScreen.countdown=80;
            break;
        case 9: GameScreen.player.animMain.setState((byte)9);
            GameScreen.player.flags|=64; GameScreen.player.direction=0;
            if(GameScreen.lives>0){GameScreen.lives--;break;}
            GameScreen.curtainShown=true; GameScreen.phase=2;GameScreen.countdown=80;break;
        case 10:GameScreen.player.animMain.setState((byte)12);
            GameScreen.player.flags|=64;GameScreen.player.direction=0;
            if(GameScreen.lives>0){GameScreen.lives--;GameScreen.phase=4;}
            else{GameScreen.curtainShown=true;GameScreen.phase=3;}
            GameScreen.countdown=129;break;
        // Stores 7, not 11, so a later setState(11) passes the guard and hurts again; damage is a
        // flat 60.
        case 11:GameScreen.player.type=7; // hurt
            GameScreen.hurtCount++;GameScreen.player.animMain.setState((byte)9);
            GameScreen.crosshairShown=false; GameScreen.chargeTicks=0;
            GameScreen.gaugeShown=false;GameScreen.gaugeValue=-1;
            GameScreen.changeHealth(-60); break;
        }
    }
    /**
     * One waypoint shared by every actor; checkWaypoint treats waypointX of -1 as none.
     */
    public static int waypointX,waypointY;
    public static final void setWaypoint(int i,int j){
        waypointX=i;
        waypointY=j;
        // Setting a waypoint ends a bubble of type 2 to 5.
        if((GameScreen.bubbleType>=2)&&(GameScreen.bubbleType<=5)) GameScreen.bubbleTimer=0;
    }
    /**
     * Clears bit 32, then sets it when this actor is within 96 px of the waypoint (96^2 = 9216).
     */
    public final void checkWaypoint(){
        flags&=-33; // clear waypoint flag
        if(waypointX==-1) return;
        tempDx=waypointX-x;
        tempDz=waypointY-y;
        if(tempDx*tempDx+tempDz*tempDz<9216) flags|=32; // within range, set active
    }
}
