/*
 * Runs one race. The constructor builds track, road, sky, player, car model, rivals (none in mode
 * 26), camera, HUD images and curve hints. Each tick, update() applies the static inputs that the
 * key handlers write and advances the player, rival AI and camera. render() then draws the 3D
 * scene, and drawHud runs the countdown, laps, checkpoints, cop-chase catching and finish
 * sequence. Only drawHud advances the static raceTime, by 83 ms per drawn frame, so the clock
 * follows rendered frames and stops while paused. checkFinish, called from update, reads the lap
 * count that drawHud moves and reports the outcome once.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static and outlive one scene: raceTime, finishCountdown, carIndex, lapsTotal
 * and the input fields. The constructor, loadImages and start reset the per-race ones a new race
 * depends on.
 */
final class RaceScene {

    //------------------------------------------------------------------
    // Race HUD cache image (constructed from localized strings)
    //------------------------------------------------------------------
    Image hudCache = null;

    /* Horizontal offsets for the sliding message animation */
    private int[] messageOffsets = new int[31];

    /* Frame timing */
    public long frameStart;
    /**
     * frameStart and frameEnd bracket each timed step, and the step's duration goes into
     * frameTimes[frameCount++]. update() starts at slot 3 and fills at most slots 3 to 8; render()
     * starts at slot 9 and fills at most 9 to 13, so the two never overwrite each other's entries.
     */
    public long frameEnd;
    public long[] frameTimes = new long[30];
    public int frameCount;

    /* Target split times per checkpoint, indexed by [trackNumber - 1][checkpoint] */
    private int[][] checkpointTargets = {
        {25000, 45000, 60000, 85000},
        {25000, 45000, 60000, 85000},
        {25000, 45000, 60000, 85000}
    };

    /* Goal times, indexed by [carIndex][trackNumber - 1] */
    private int[][] goalTimes = {
        {198000, 216000, 350000},
        {210000, 252000, 430000},
        {205000, 220000, 330000},
        {215000, 237000, 399000},
        {218000, 220000, 340000}
    };

    /* Reusable empty string constant */
    public static String emptyText = "";

    /* Core scene state */
    private Track track        = null;
    private Road  road         = null;
    private Horizon horizon    = null;
    private Camera camera      = null;
    private Renderer renderer  = null;
    private Player player      = null;
    /**
     * The one car model is also handed to Rivals. render sets its lights to 0 before the rivals
     * draw, then to the player's brake and light bits before drawing the player.
     */
    private CarView carView    = null;
    private Rivals opponents   = null;

    /* Finish/results state */
    private GameMain game;
    /**
     * Set by confirmMenu when an entry of the result menu is chosen.
     */
    public boolean confirmed;
    /**
     * Mode ids used here: 24 and 25 are lap races for place, where a top-three finish wins; 26 has
     * checkpoint splits and a goal time and no rivals; 27 is cop chase, with catches against a
     * time limit.
     */
    public int raceMode;

    /* Last field of view applied to the renderer */
    private int lastPerspective;

    /* Frame counter for blinking messages */
    private int blinkCounter = 0;

    //------------------------------------------------------------------
    // Construction / Orchestration
    //------------------------------------------------------------------

    public RaceScene(GameMain owner, int trackNumber, int carIndex, short raceMode, int reserved) {
        // Any exception in here is printed and swallowed. The four calls after the try still run,
        // so a failure part-way leaves the later fields at their defaults.
        try {
            confirmed = false;
            this.raceMode = raceMode;
            this.trackNumber = trackNumber;
            // carIndex is static, so the most recently built scene's value is the one the
            // goalTimes lookups in checkFinish, drawMessages and drawResults read.
            RaceScene.carIndex = carIndex;
            resultSent = false;
            won = false;
            game = owner;
            // TrackCache gets the per-track values indexed by trackNumber - 1, so trackNumber must be
            // 1 to 3. The fields are static, so one value serves all cars.
            TrackCache.timeAdjust = timeAdjust[trackNumber - 1];
            TrackCache.scoreAdjust = scoreAdjust[trackNumber - 1];
            TrackCache.gearLimit = gearLimit[trackNumber - 1];

            // The loading screen moves through 0, 10, 20, 30, 50, 60, 80 and 100 as each piece is
            // built.
            owner.showLoading(0);
            // renderer configure
            renderer = new Renderer();
            // These settings hold only until the first updateCamera. It replaces the last argument
            // with 49500 / camera.fov whenever fov differs from lastPerspective, which starts at
            // 0.
            renderer.layout.setPerspective(32, 30000, 512);
            renderer.layout.setCenter(88, 88);

            track = new Track(this.trackNumber);
            owner.showLoading(10);
            road = new Road();
            road.load(track);
            owner.showLoading(20);
            // The sky object is sized from the loaded road's segment count, so road.load must run
            // first.
            horizon = new Horizon(road.segmentCount);

            // Only the first four checkpoint segments are copied. A checkpointTimes entry of -1
            // marks a split not yet taken.
            System.arraycopy(track.checkpoints, 0, checkpointIds, 0, 4);
            for (int i = 0; i < 4; i++) {
                checkpointTimes[i] = -1;
            }
            owner.showLoading(30);

            Vector3D startDir = new Vector3D();
            Vector3D startPos = new Vector3D();

            // Each track starts from its own road vertex triple and height. Any other trackNumber
            // leaves both vectors as constructed.
            switch (this.trackNumber) {
                case 1:
                    startDir.x = road.vertices[0];
                    startDir.y = road.vertices[1];
                    startDir.z = road.vertices[2];
                    startPos.set(0, 1585, 0);
                    break;
                case 2:
                    startDir.x = road.vertices[24];
                    startDir.y = road.vertices[25];
                    startDir.z = road.vertices[26];
                    startPos.set(0, 1897, 0);
                    break;
                case 3:
                    startDir.x = road.vertices[0];
                    startDir.y = road.vertices[1];
                    startDir.z = road.vertices[2];
                    startPos.set(0, 2482, 0);
                    break;
            }

            // player.init needs the loaded road and the start vectors chosen above. carNames is
            // indexed by carIndex, so carIndex must name a valid car.
            player = new Player();
            player.init(road, CarSelector.carNames[carIndex], startDir, startPos);
            owner.showLoading(50);

            // Cop chase starts with initialCount rivals (1) and clears catches. Every other mode
            // runs 7 rivals, which the eight boostLevels entries cover.
            if (raceMode == 27) { // COP_CHASE mode
                opponentCount = initialCount;
                catches = 0;
            } else {
                opponentCount = 7;
            }

            carName = CarSelector.carNames[carIndex];
            finished = false;

            carView = new CarView(
                carName,
                StringTable.getString(0, 10 + carIndex),
                CarSelector.modelFor(carName),
                true,
                CarSelector.colors[carIndex]
            );
            owner.showLoading(60);

            // Time trial builds no Rivals, so every use of opponents must sit behind a raceMode != 26
            // or null check.
            if (raceMode != 26) { // Not time trial
                // raceActive stays false in time trial, which keeps estimateFinishTimes and
                // updatePositions away from the null opponents.
                showHud = true;
                raceActive = true;
                opponents = new Rivals(road, player, track, carView, showHud, opponentCount, 3, false);
            }
            owner.showLoading(80);
            // The player starts ranked behind every rival: 8 with 7 rivals, 2 in cop chase.
            position = opponentCount + 1;
            camera = new Camera(road, player);

            // Initialize curve zone tracking
            zoneCurrent = 0;
            zoneTimer = 0;
            zoneIndex = 0;

            // loadImages also resets startCountdown to 45, finishCountdown, lapNumber, raceTime
            // and the lap timing. raceTime and finishCountdown are static, so this reset is what
            // clears a previous race's values.
            loadImages();
            owner.showLoading(100);
            viewChangeRequested = false;
            lastPerspective = 0;
            // catchTimer starts at its 40-frame cap, and the countdown number is hidden while it
            // sits at 40.
            catchTimer = 40;

            // messageOffsets is read with messageTimer as the index, and messageTimer counts down
            // from 30. Timers 30 to 25 give x -50, -40 … 0, which slides the message in. Timers 24
            // to 5 give 2, which holds it. Timers 4 to 1 give -10 to -40, which slides it back
            // out. Index 0 is never drawn.
            int offset = -50;
            for (int i = 0; i < 5; i++) {
                messageOffsets[i] = offset;
                offset += 10;
            }
            for (int i = 5; i < 25; i++) {
                messageOffsets[i] = 2;
            }
            offset = 0;
            for (int i = 25; i < 31; i++) {
                messageOffsets[i] = offset;
                offset -= 10;
            }

            // Must come after player.init, since the scan starts from player.segment.
            buildCurveZones();

            // Time Trial mode: format the goal time once
            if (raceMode == 26) {
                // goalTimes is [carIndex][trackNumber - 1] in ms: car 0 on track 1 gives
                // 198000, "03:18:00".
                goalText = formatTime(goalTimes[carIndex][this.trackNumber - 1]);
            }

            // formatTime(0) gives "00:00:00"; drawHud refreshes this text in mode 26.
            timeText = formatTime(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs outside the try and reads the owner's per-mode time arrays by 0-based track index.
        // The chosen time appears on the result panels of modes 25 and 26.
        setTargetTime(this.trackNumber - 1, raceMode);
        // A scheme other than 1 also sets the static pedal to 1, so the car accelerates by default
        // from the start.
        setInputMode(GameMain.controlScheme);
        // One idle step and one camera update give the first render a view transform before any
        // tick has run.
        player.idle();
        updateCamera();
    }

    /**
     * Set the target time based on the race mode.
     * @param trackIndex 0-based track index
     * @param mode race mode id
     */
    private void setTargetTime(int trackIndex, int mode) {
        switch (mode) {
            default:
                break;
            case 25:
                // trackIndex is 0-based. Modes other than 25 to 27 leave targetTime unchanged.
                targetTime = game.bestTimes[trackIndex];
                break;
            case 26:
                targetTime = game.trialTimes[trackIndex];
                break;
            case 27:
                targetTime = game.chaseTimes[trackIndex];
                break;
        }
    }

    /**
     * Gives each rival still short of TrackCache.laps a finish time scaled from its pace so far.
     * The formula is raceTime plus raceTime × distance left / distance covered. With laps 3,
     * segmentsPerLap 100, progress 200 and raceTime 120000, distLeft is 100, giving 120000 +
     * 120000 × 100 / 200 = 180000. Rivals already done keep their own finishTime. drawResults
     * shows these times.
     */
    public final void estimateFinishTimes() {
        // Returns at once in time trial, where opponents is null.
        if (!raceActive) {
            return;
        }
        for (int i = 0; i < opponentCount; i++) {
            TrackCache car = opponents.cars[i];
            if (car.lap >= TrackCache.laps) {
				continue;
			}
            // Linear extrapolation of finish time for non-finishers
            int distLeft = TrackCache.segmentsPerLap * TrackCache.laps - car.progress;
            int covered = car.progress;
            car.finishTime = raceTime + raceTime * distLeft / covered;
        }
    }

    /**
     * One simulation tick, skipped entirely while paused. Rival AI and player driving run only
     * when both startCountdown and finishCountdown are 0; otherwise the player just idles. The
     * road, camera and the player's camera link update on every tick, so the view follows the car
     * through the countdown and finish.
     */
    public final void update() {
        if (inMenu) {
            return;
        }
        player.beginFrame();
        player.updateSystems();
        // Called every tick. After the race ends it calls setResult on every tick, and resultSent
        // keeps the recording to one.
        checkFinish();

        frameCount = 3;
        frameStart = System.currentTimeMillis();

        // Runs before physics, so a brake held at standstill can set reverse for this frame's
        // drive call.
        updateStall();

        if (raceMode != 26 && startCountdown == 0 && finishCountdown == 0) { // Not time trial
            // Update AI opponents
            opponents.update();
            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

            // Adjust the shared pace value when cars run close together
            for (int i = 0; i < opponentCount; i++) {
                // For each rival, the first other car within 6 segments decides the step. A car
                // ranked behind it raises TrackCache.pace and one ranked ahead lowers it, by
                // boostLevels[i] when under 3 segments apart or by 1 otherwise, clamped to ±16.
                // With no such car the value steps 1 toward 0. pace is static, so every rival's
                // step in this loop adds to the same number. Example: car 0 with a lower-ranked
                // car 2 segments away adds 3.
                TrackCache me = opponents.cars[i];
                boolean hasNeighbour = false;
                for (int j = 0; j < opponentCount; j++) {
                    // Gaps use segment rather than total progress, so cars on the same segment a
                    // lap apart also count as neighbours.
                    int gap = Math.abs(opponents.cars[j].segment - me.segment);
                    if (i == j || gap >= 6) {
						continue;
					}
                    hasNeighbour = true;
                    if (opponents.cars[j].rank > me.rank) {
                        if (gap < 3) {
                            TrackCache.pace += boostLevels[i];
                        } else {
                            TrackCache.pace++;
                        }
                        if (TrackCache.pace > 16) {
                            TrackCache.pace = 16;
                        }
                    } else {
                        if (gap < 3) {
                            TrackCache.pace -= boostLevels[i];
                        } else {
                            TrackCache.pace--;
                        }
                        if (TrackCache.pace < -16) {
                            TrackCache.pace = -16;
                        }
                    }
                    // Only the first neighbour found decides the step.
                    break;
                }
                if (!hasNeighbour) {
                    if (TrackCache.pace < 0) {
                        TrackCache.pace++;
                    } else if (TrackCache.pace > 0) {
                        TrackCache.pace--;
                    }
                }

                // think receives true only in cop chase; each rival advances right after its own
                // pace step.
                me.think(raceMode == 27);
                me.advance();
            }

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;
        }

        if (startCountdown == 0 && finishCountdown == 0) {
            // Normal race: run full player physics
            if (opponents != null) {
                // Time trial has no Rivals, so the traffic and car arrays are passed as null
                // there.
                player.drive(steerValue, pedal, handbrake, nitroInput, reverse, opponents.traffic, opponents.cars, opponentCount);
            } else {
                player.drive(steerValue, pedal, handbrake, nitroInput, reverse, null, null, opponentCount);
            }
        } else {
            // Countdown or finish: minimal player update
            player.idle();
        }

        frameEnd = System.currentTimeMillis();
        frameTimes[frameCount++] = frameEnd - frameStart;
        frameStart = frameEnd;

        road.update(player.segment, player.alertActive);

        if (raceMode != 26) { // Not time trial: update opponent AI separately
            for (int i = 0; i < opponentCount; i++) {
                // The check sits inside the loop, so during the countdown or finish no rival is
                // placed and no cop-chase respawn happens.
                if (startCountdown != 0 || finishCountdown != 0) {
					continue;
				}

                TrackCache car = opponents.cars[i];
                car.place();

                if (!car.active && raceMode == 27) { // COP_CHASE: reposition cars too far from the player or already caught
                    // Progress is counted in absolute segments, the segment within the lap plus
                    // lap × segmentCount, the same scale as car.progress.
                    int playerProgress = player.progressSegment + player.lap * road.segmentCount;
                    int segDelta = playerProgress - car.progress;
                    int teleportSeg = -1;

                    // && binds tighter than ||. A car respawns when it is caught, when it is more
                    // than 7 segments behind and the player is faster than chaseSpeed, or when it
                    // is more than 12 segments ahead. Example: player at 150, car at 140 and the
                    // player faster than chaseSpeed give a delta of 10, so the car reappears at
                    // 157.
                    if (car.caught || segDelta > 7 && player.speed > player.chaseSpeed || segDelta < -12) {
                        teleportSeg = playerProgress + 7;
                    }

                    // -1 means no respawn. A target is playerProgress + 7, which is positive for
                    // any non-negative progress.
                    if (teleportSeg > 0) {
                        car.respawn(0, teleportSeg, 0, 80, TrackCache.baseSpeed + 7 * TrackCache.speedStep, 22);
                        // Clearing both flags lets the respawned car be chased and caught again.
                        car.targeted = false;
                        car.caught = false;
                    }
                }
            }

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;
        }

        // The scene camera moves first, then the player is given it.
        updateCamera();
        frameEnd = System.currentTimeMillis();
        frameTimes[frameCount++] = frameEnd - frameStart;
        frameStart = frameEnd;

        player.updateCamera(camera);
        frameEnd = System.currentTimeMillis();
        frameTimes[frameCount++] = frameEnd - frameStart;
        frameStart = frameEnd;
    }

    //------------------------------------------------------------------
    // Rendering / HUD Presentation
    //------------------------------------------------------------------

    /**
     * Update camera position and parameters based on current view mode.
     * Handles terrain-relative height correction and 3D perspective setup.
     */
    private void updateCamera() {
        // heightCompensation passes the lift made below to camera.apply: -10 when the camera was
        // raised, 0 otherwise.
        int heightCompensation = 0;

        // viewChangeRequested is a one-shot flag set by keyView. It causes one cycle update, then
        // the camera returns to chase updates.
        if (viewChangeRequested) {
            camera.update(Camera.MODE_CYCLE);
            viewChangeRequested = false;
        } else {
            camera.update(Camera.MODE_CHASE);
        }

        // An exception from locate or heightAt skips the height correction for this frame only.
        try {
            int segInfo = road.locate(camera.position.x, camera.position.z, player.segment);
            // locate packs two values: the upper bits are rx and the low 8 bits rz, so 0x0305
            // gives 3 and 5.
            int rx = segInfo >> 8;
            int rz = segInfo & 0xFF;
            int terrainY = road.heightAt(camera.position.x, camera.position.z, rx, rz, true);
            // desiredY - position.y reduces to terrainY - CAMERA_HEIGHT. The lift test below
            // therefore compares the terrain height with CAMERA_HEIGHT + 40, whatever the camera's
            // current height.
            int desiredY = terrainY + (camera.position.y - Player.CAMERA_HEIGHT);

            // The lift of 10 per frame applies only while driving and never while the player is
            // airborne.
            if (desiredY - camera.position.y > 40 && startCountdown == 0 && finishCountdown == 0 && (player.flags & Player.FLAG_AIRBORNE) == 0) {
                camera.position.y += 10;
                heightCompensation = -10;
            }
            // After any lift, the camera is clamped so it never sits below the terrain.
            if (camera.position.y < terrainY) {
                camera.position.y = terrainY;
            }
        } catch (Exception e) {
        }

        camera.apply(heightCompensation);
        // The perspective is rebuilt only when fov changes; fov 110 gives 49500 / 110 = 450.
        // lastPerspective also feeds projectPoint.
        if (lastPerspective != camera.fov) {
            renderer.layout.setPerspective(32, 30000, 49500 / camera.fov);
            lastPerspective = camera.fov;
        }

        // A fresh AffineTrans is built from viewTrans each frame and given to the renderer layout.
        AffineTrans transform = new AffineTrans(camera.viewTrans);
        renderer.layout.setAffineTrans(transform);
    }

    /**
     * Draw a corner-bracket decoration around a screen point.
     * Used in cop chase to mark the aim point on screen.
     */
    private void drawCorners(Graphics g, int cx, int cy, int halfSize, int arm) {
        // Draws two lines per corner, each arm pixels long, along the edges of a square of
        // half-width halfSize around (cx, cy). The cop-chase call with 47 and 10 marks a 94-pixel
        // box with 10-pixel brackets.
        g.drawLine(cx - halfSize, cy - halfSize, cx - halfSize + arm, cy - halfSize);
        g.drawLine(cx - halfSize, cy - halfSize, cx - halfSize, cy - halfSize + arm);
        g.drawLine(cx + halfSize, cy - halfSize, cx + halfSize - arm, cy - halfSize);
        g.drawLine(cx + halfSize, cy - halfSize, cx + halfSize, cy - halfSize + arm);
        g.drawLine(cx + halfSize, cy + halfSize, cx + halfSize - arm, cy + halfSize);
        g.drawLine(cx + halfSize, cy + halfSize, cx + halfSize, cy + halfSize - arm);
        g.drawLine(cx - halfSize, cy + halfSize, cx - halfSize + arm, cy + halfSize);
        g.drawLine(cx - halfSize, cy + halfSize, cx - halfSize, cy + halfSize - arm);
    }

    /**
     * Main rendering entry point.
     * Draws background, track, cars and the HUD overlay.
     */
    public final void render(Graphics g, Image offscreenImg) {
        frameStart = System.currentTimeMillis();
        frameCount = 9;

        // drawMenu clears userActive after drawing one paused frame. Later paused calls return
        // here until userActive is set again.
        if (!GameMain.userActive && inMenu) {
			return;
		}

        Graphics renderTarget = g;
        if (offscreenImg != null) {
            renderTarget = offscreenImg.getGraphics();
        }

        try {
            // 2D background
            int bgAngleH = camera.angle.x * 360 / Geometry.FULL_ANGLE;
            // Yaw becomes degrees of a full turn through Geometry.FULL_ANGLE, while pitch is
            // scaled by 360 / 2048.
            int bgAngleV = camera.angle.y * 360 / 2048;
            horizon.drawSky(renderTarget, bgAngleH, bgAngleV);

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The 3D target is bound once. The release in the second try runs even when the 3D drawing
        // threw.
        renderer.g3d.bind(renderTarget);

        try {
            // Groups are queued in this order: horizon with -1, road pieces with (2, 3), road
            // pieces with (0, 2), horizon with 1, scenery. flush is called after the first two
            // groups.
            horizon.render(renderer, player, -1);
            renderer.flush();

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

            road.renderSegments(renderer, player.segment, 2, 3);
            renderer.flush();
            road.renderSegments(renderer, player.segment, 0, 2);
            horizon.render(renderer, player, 1);
            road.renderScenery(renderer, player.segment, camera);

            // Track 3 draws no road extras.
            if (trackNumber != 3) {
				road.renderExtras(renderer);
			}

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

            renderer.flush();
            player.renderTrails(renderer);
            renderer.flush();

            if (raceMode != 26) { // Not time trial: draw opponent cars
                carView.lights = 0;
                opponents.render(renderer);
            }

            // Bit 2 shows braking and bit 1 the player's lights; the rivals were drawn with both
            // bits cleared.
            carView.lights = 0;
            if (player.braking) {
				carView.lights |= 2;
			}
            if (player.lightsOn) {
				carView.lights |= 1;
			}
            // The cockpit camera hides the player's own car model.
            if (camera.mode != Camera.MODE_COCKPIT) {
				carView.render(renderer, player.yaw, player.steerAngle, player.bodyRoll);
			}

            player.renderEffects(renderer);
            player.renderOverlay(renderer);

            // The rank icon shows only in mode 25, over the chosen opponent, and never during the
            // countdown or finish.
            if (nearestOpponent == -1 || finishCountdown != 0 || startCountdown != 0 || raceMode != 25) {
                // No HUD overlays for other modes
            } else {
                // Draw rank indicator icon above opponent
                Vector3D rivalPos = opponents.cars[nearestOpponent].position;
                renderer.setTexture(rankTexture);
                renderer.setAttributes(0x5000000, 12304);
                renderer.setPosition(rivalPos.x, rivalPos.y + 80, rivalPos.z);

                // The ranks texture stacks one 28-row icon per rank, so rank 3 reads rows 56 to
                // 83. The sprite sits 80 units above the rival and is offset 13 upward.
                int iconSize = 28;
                int height = 26;
                int startRow = (nearestRank - 1) * iconSize;
                int endRow = (nearestRank - 1) * iconSize + iconSize - 1;
                renderer.drawSprite(iconSize, height, 0, startRow, 0, endRow, height, 3);
                renderer.offsetSprite(0, -13);
                renderer.renderSprite();
            }

            if (raceMode == 27 && nearestOpponent != -1) { // COP_CHASE: marker above the target car
                Vector3D rivalPos = opponents.cars[nearestOpponent].position;
                renderer.setTexture(copTexture);
                renderer.setAttributes(0x5000000, 12304);

                // The copchase texture uses rows 0 to 19 for an untargeted car and rows 20 to 39
                // once it is targeted.
                int startRow = opponents.cars[nearestOpponent].targeted ? 20 : 0;
                int width = 20;
                int height = 18;
                int endRow = startRow + width - 1;

                renderer.setPosition(rivalPos.x, rivalPos.y, rivalPos.z);
                renderer.drawSprite(width, height, 0, startRow, 0, endRow, height, 3);
                renderer.renderSprite();
            }

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

        } catch (Exception e) {
            // 3D rendering failed, continue to 2D
        }
        // Runs even when the 3D block failed, so the renderer is flushed and released before the
        // 2D overlay is drawn.
        try {
            renderer.flush();
            renderer.g3d.release(renderTarget);
            frameStart = System.currentTimeMillis();

            // The offscreen frame is centred on the 176×220 screen over a black fill; anchor 3 is
            // HCENTER|VCENTER.
            if (offscreenImg != null) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(offscreenImg, 88, 110, 3);
            }

            // drawHud is skipped while paused, which also stops raceTime and every HUD counter.
            if (!inMenu) {
				drawHud(g);
			}

            frameEnd = System.currentTimeMillis();
            frameTimes[frameCount++] = frameEnd - frameStart;
            frameStart = frameEnd;

            if (inMenu) {
                GameMain.userActive = false;
                drawMenu(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draw the complete in-race HUD: countdown, lap counter, results, mode-specific UI.
     * Handles blink animations, overlay stacking, and mode-dependent info display.
     */
    private void drawHud(Graphics g) {
        // blinkCounter cycles from 0 to 9, so the alert text shows for 5 frames out of every 10.
        blinkCounter++;
        if (blinkCounter >= 10) {
			blinkCounter = 0;
		}

        /* Blinking warning message */
        if (player.alertActive && blinkCounter < 5) {
            game.infoFont.setStyle(0);
            game.infoFont.drawStringId(g, 49, 88, 110, 3);
        }

        g.setColor(0xFFFFFF);
        // 45 is the value loadImages sets, so this runs only on the first HUD frame. It starts the
        // wall-clock countdown timer and plays sound 0.
        if (startCountdown == 45) {
            countdownTimer = System.currentTimeMillis();
            game.playSound(0, 1);
        }

        /* Start countdown: 3 -> 2 -> 1 -> GO */
        if (startCountdown > 0) {
            long now = System.currentTimeMillis();
            // The phases advance on wall-clock time (1000, 1000 and 800 ms), while startCountdown
            // counts 45 HUD frames. At 83 ms per frame those frames last about 3735 ms, which
            // leaves GO on screen for roughly the last 935 ms.
            if (countdownPhase < 3 && now - countdownTimer > countdownDurations[countdownPhase]) {
                countdownTimer = now;
                countdownPhase++;
            }

            switch (countdownPhase) {
                case 0:
                    g.drawImage(startImage3, 88, 94, 3);
                    break;
                case 1:
                    g.drawImage(startImage2, 88, 94, 3);
                    break;
                case 2:
                    g.drawImage(startImage1, 88, 94, 3);
                    break;
                case 3:
                    g.drawImage(goImage, 88, 94, 3);
                    break;
            }
            startCountdown--;
        }

        // Runs after the decrement, so the frame on which startCountdown has just become 1 is the
        // launch frame that updateThrottle judges.
        if (startCountdown > 0) {
            updateThrottle();
        }
        // The messages and the speedometer disappear once finishCountdown starts counting.
        if (finishCountdown == 0) {
            drawMessages(g);
            drawSpeedometer(g);
        }

        drawDirection(g);

        /* Lap completion check */
        if (lapNumber == player.lap && raceMode != 27) {
            // Fires when player.lap equals lapNumber, then moves lapNumber one past it, so it
            // fires once each time player.lap advances. The lap time is raceTime since
            // lapStartTime. bestLapDelta keeps the shortest lap, with 0 meaning none yet. Cop
            // chase skips this block, so its lapNumber stays at 1.
            int lapTime = raceTime - lapStartTime;
            if (bestLapDelta == 0) {
                bestLapDelta = lapTime;
            } else if (lapTime < bestLapDelta) {
                bestLapDelta = lapTime;
            }
            lapFlashTimer = 30;
            lapNumber++;
            lapStartTime = raceTime;
            lapFinished();

            // Reaching lapsTotal + 1 (4) ends the race in checkFinish. slowdownStep spreads the
            // stop over the finish frames: speed 3000 with maxTimeShown 60 takes 50 off per frame,
            // and the step is at least 1.
            boolean isFinalLap = lapNumber >= lapsTotal + 1;
            if (isFinalLap) {
                slowdownStep = player.speed / maxTimeShown;
                if (slowdownStep < 1) {
                    slowdownStep = 1;
                }
            }
        }

        /* Lap flash overlay: show 2nd / 3rd lap graphic */
        if (lapFlashTimer > 0) {
            // Only laps 2 and 3 have a flash image, so the 30 frames after the final lap show
            // nothing.
            if (lapNumber == 2) {
                g.drawImage(lapImage2, 87, 93, 40);
                game.infoFont.drawStringId(g, 52, 88, 93, 36);
            } else if (lapNumber == 3) {
                g.drawImage(lapImage3, 87, 93, 40);
                game.infoFont.drawStringId(g, 52, 88, 93, 36);
            }
            lapFlashTimer--;
        }

        /* Race finish: play sound, freeze controls, count down */
        if (raceEnded) {
            // The win or loss sound plays while finishCountdown is still 0.
            if (finishCountdown == 0) {
                if (won) {
                    game.playSound(11, 1);
                } else {
                    game.playSound(8, 1);
                }
            }

            // While the player is airborne, finishCountdown and the slowdown pause, so the finish
            // waits for the car to land.
            boolean inputSuppressed = (player.flags & Player.FLAG_AIRBORNE) != 0;

            if (finishCountdown < maxTimeShown && !inputSuppressed) {
                finishCountdown++;
            }

            // Inputs are zeroed on every frame after the end, overriding whatever the key handlers
            // set.
            steerValue = 0;
            pedal = 0;
            nitroInput = 0;
            handbrake = false;
            reverse = false;

            if (!inputSuppressed) {
                player.speed -= slowdownStep;
                if (player.speed < 0) {
                    player.speed = 0;
                }
            }

            player.flags &= ~Player.FLAG_NITRO;
            player.nitroTimer = 0;

            // Text 50 shows until finishCountdown reaches maxTimeShown. The results panel then
            // replaces it, and the key handlers switch to result-menu navigation.
            if (finishCountdown < maxTimeShown) {
                game.infoFont.drawStringId(g, 50, 88, 90, 3);
                menuIndex = 1;
            } else {
                drawResults(g);
            }
        }

        /* Time Trial mode: checkpoint split display */
        if (raceMode == 26) {
            // checkpointIndex wraps after 4, so the same four segments trigger again on each lap.
            // Splits are measured from lapStartTime, so each one is a time within the current lap.
            if (checkpointIds[checkpointIndex] == player.progressSegment) {
                checkpointTimes[checkpointIndex] = raceTime - lapStartTime;
                // The split minus the track target from checkpointTargets[trackNumber -
                // 1][checkpoint]. Reaching checkpoint 0 at 27000 on track 1 gives 2000, shown as
                // "+00:02:00"; a split of exactly the target shows "-".
                splitDelta = checkpointTimes[checkpointIndex] - checkpointTargets[trackNumber - 1][checkpointIndex];
                checkpointIndex++;
                if (checkpointIndex >= 4) {
                    checkpointIndex = 0;
                }
                splitTimer = 30;
            }

            // The split stays on screen for 30 frames.
            if (splitTimer > 0) {
                game.infoFont.drawStringIdBoxed(g, 51, 88, 90, 33);
                splitTimer--;
                if (raceMode == 26) {
                    game.titleFont.setStyle(0);
                    String timeStr = (splitDelta > 0 ? "+" : "-") + formatTime(Math.abs(splitDelta));
                    game.titleFont.drawString(g, timeStr, 88, 106, 3);
                }
            }
        }

        /* Position display for modes 24, 25 and 27 */
        if ((raceMode == 25 || raceMode == 24 || raceMode == 27) && finishCountdown == 0) {
            // Positions are recomputed on each HUD frame in these modes. The same pass picks
            // nearestOpponent for the rank icon and the cop-chase target.
            updatePositions();
            g.setColor(0xFFFFFF);

            if (raceMode != 27) {
                int hudX = 163;
                // The rank block moves 11 pixels left for languageIndex 1 unless advancedMode is
                // set.
                if (!GameMain.advancedMode && GameMain.languageIndex == 1) {
                    hudX -= 11;
                }

                game.titleFont.setStyle(0);
                // The rank text id is 66 for position 1, 67 for 2, 68 for 3 and 69 for 4 or worse.
                int rankLabelOffset = Geometry.clamp(position - 1, 0, 3);
                int labelId = 66 + rankLabelOffset;
                game.titleFont.drawStringId(g, labelId, hudX, 1, 20);

                game.headerFont.setStyle(0);
                game.headerFont.drawString(g, Long.toString(position), hudX, 2, 24);

                // The total is rivals plus the player, which gives "/8" in a normal race.
                game.titleFont.drawString(g, new StringBuffer().append("/").append(Long.toString(opponentCount + 1)).toString(), hudX, 15, 20);
            }

            g.setFont(Font.getDefaultFont());
            Vector3D projDir = new Vector3D();
            Vector3D projCenter = new Vector3D();
            Vector3D playerTopScreen = new Vector3D();

            if (raceMode == 27) { // COP_CHASE: mark the aim point and check whether the target car is being caught
                // The aim point is 90 units above the player, projected to the screen; corner
                // brackets are drawn there while driving.
                g.setColor(0xFF00);
                projCenter.set(player.location);
                projCenter.y += 90;

                if (projectPoint(projCenter, playerTopScreen)) {
                    projDir.set(playerTopScreen);
                    if (finishCountdown == 0 && startCountdown == 0) {
                        drawCorners(g, playerTopScreen.x, playerTopScreen.y, 47, 10);
                    }
                }

                // In the cockpit and bumper views the aim point is the screen centre instead.
                if (camera.mode == Camera.MODE_COCKPIT || camera.mode == Camera.MODE_BUMPER) {
                    projDir.set(88, 110, 0);
                }

                String hint = StringTable.getString(0, 70);

                if (nearestOpponent != -1) {
                    // targeted is cleared on each frame and set again only while the test below
                    // passes.
                    opponents.cars[nearestOpponent].targeted = false;
                    projCenter.set(opponents.cars[nearestOpponent].position);
                    projCenter.y += 90;

                    if (projectPoint(projCenter, playerTopScreen)) {
                        if (finishCountdown == 0 && startCountdown == 0) {
                            int worldDeltaX = player.location.x - opponents.cars[nearestOpponent].position.x;
                            int worldDeltaZ = player.location.z - opponents.cars[nearestOpponent].position.z;

                            // The target counts as held when its projected point lies within 60
                            // pixels of the aim point on both axes. Its horizontal distance
                            // squared must also be at most 8,000,000, about 2828 units.
                            if (Math.abs(playerTopScreen.x - projDir.x) <= 60 && Math.abs(playerTopScreen.y - projDir.y) <= 60 && worldDeltaX * worldDeltaX + worldDeltaZ * worldDeltaZ <= 8000000) {
                                g.setColor(0xFF0000);
                                opponents.cars[nearestOpponent].targeted = true;
                                // catchTimer counts down on each frame the target is held, and
                                // dropping below 0 scores the catch and sets it to 0. Any frame
                                // off target counts it back up, capped at 40.
                                catchTimer--;

                                if (catchTimer < 0) {
                                    catchTimer = 0;
                                    catches++;
                                    // Resetting raceTime gives a full timeLimit again after each
                                    // catch, since the time left is shown as timeLimit - raceTime.
                                    raceTime = 0;
                                    opponents.cars[nearestOpponent].caught = true;
                                }

                                hint = StringTable.getString(0, 71);
                            } else {
                                catchTimer++;
                            }
                        }
                    } else {
                        catchTimer++;
                    }
                } else {
                    catchTimer++;
                }

                if (catchTimer > 40) {
                    catchTimer = 40;
                }

                String hintNumber;
                hintNumber = catchTimer < 40 ? Long.toString(catchTimer) : "";
                g.setColor(0xFFFFFF);
                game.titleFont.drawString(g, hint, 88, 22, 17);
                game.titleFont.drawString(g, hintNumber, 88, 38, 17);
            }
        }

        if (finishCountdown == 0) {
            g.setColor(0xFFFFFF);

            /* Mode-specific top status bar (lap counter, timer, checkpoints) */
            switch (raceMode) {
                // Lap races show the lap label and "lap/lapsTotal". lapNumber is capped at
                // lapsTotal, so the count stops at 3/3 after the finish.
                default:
                    game.titleFont.setStyle(0);
                    game.titleFont.drawString(g, (new StringBuffer()).append(StringTable.getString(0, 73)).append(":").toString(), 1, 1, 20);
                    game.titleFont.drawString(g, new StringBuffer().append("").append(Math.min(lapNumber, lapsTotal)).append("/").append(lapsTotal).toString(), 1, 14, 20);
                    game.titleFont.setStyle(0);
                    break;

                case 27:
                    break;

                case 26:
                    game.titleFont.setStyle(0);
                    // Built once per scene, so goalText must already hold the goal time; the cache
                    // is never redrawn.
                    if (hudCache == null) {
                        hudCache = Image.createImage(176, 28);
                        Graphics hd = hudCache.getGraphics();
                        // The cache is filled black before the labels are drawn, so drawing it
                        // each frame also covers the 176×28 strip behind the timer.
                        hd.setColor(0);
                        hd.fillRect(0, 0, hudCache.getWidth(), hudCache.getHeight());
                        game.titleFont.drawString(hd, (new StringBuffer()).append(StringTable.getString(0, 72)).append(":").toString(), 103, 1, 24);
                        game.titleFont.drawString(hd, (new StringBuffer()).append(StringTable.getString(0, 75)).append(":").toString(), 103, 14, 24);
                        game.titleFont.drawString(hd, goalText, 176, 14, 24);
                        game.titleFont.drawString(hd, (new StringBuffer()).append(StringTable.getString(0, 73)).append(":").toString(), 1, 1, 20);
                    }

                    g.drawImage(hudCache, 0, 0, 20);
                    game.titleFont.drawString(g, new StringBuffer().append("").append(Math.min(lapNumber, lapsTotal)).append("/").append(lapsTotal).toString(), 1, 14, 20);
                    break;
            }

            if (raceMode == 27) { // COP_CHASE: time left and caught cars
                // Catches are shown at the left as catches/maxCatches, for example "3/7".
                String timeLeft = formatTime(timeLimit - raceTime);
                game.titleFont.setStyle(0);
                game.titleFont.drawString(g, (new StringBuffer()).append(StringTable.getString(0, 72)).append(": ").append(timeLeft).toString(), 176, 7, 10);
                game.titleFont.drawString(g, (new StringBuffer()).append("").append(catches).append("/").append(maxCatches).toString(), 2, 7, 6);
            }

            if (raceMode == 26) {
                // The time text is rebuilt only when more than 200 ms of race time have passed.
                // With 83 ms steps that is every third frame, since 249 exceeds 200 and 166 does
                // not.
                if (raceTime - lastTimeShown > 200) {
                    timeText = formatTime(raceTime);
                    lastTimeShown = raceTime;
                }
                game.titleFont.setStyle(0);
                game.titleFont.drawString(g, timeText, 176, 1, 24);
            }

            if (startCountdown == 0 && lapNumber < lapsTotal + 1) {
                // The clock moves a fixed 83 ms per drawn frame after the countdown and stops once
                // lapNumber passes lapsTotal. warningTimer moves with it.
                raceTime += 83;
                player.warningTimer += 83;
            }
        }
    }

    //------------------------------------------------------------------
    // HUD / Input / UI Helpers
    //------------------------------------------------------------------

    /* HUD images */
    private Image startImage1;
    private Image startImage2;
    private Image startImage3;
    private Image goImage;
    private Image lapImage2;
    private Image lapImage3;
    private Image rpmImage;
    private Image rpmAlphaImage;
    private Image gaugeImage;
    private Image boostImage;
    private Image nitroBackImage;
    private Image directionImage;

    /* 3D rank/police icon textures */
    private Texture rankTexture;
    private Texture copTexture;

    /* Countdown and lap tracking state */
    private int startCountdown;
    /**
     * Starts at 1; lapsTotal + 1 means the final lap is done.
     */
    private int lapNumber;
    /**
     * Frames left for the lap 2 or 3 flash, set to 30 at each lap.
     */
    private int lapFlashTimer;

    public static int finishCountdown;

    /* Player race result */
    public boolean finished;
    private boolean won;
    /**
     * Keeps setResult from recording the result more than once.
     */
    private boolean resultSent;
    /**
     * Set by checkFinish and never cleared within a scene.
     */
    private boolean raceEnded;

    /* Time Trial checkpoint state */
    private short[] checkpointIds = new short[4];
    private int[] checkpointTimes = new int[4];
    private int splitDelta = 0;
    /**
     * Next checkpoint to watch for, 0 to 3, wrapping each lap.
     */
    private int checkpointIndex;
    private int splitTimer;

    /* Race time counter (in milliseconds) */
    public static int raceTime;

    /* Lap times and cooldown */
    private int bestLapDelta;
    /**
     * raceTime at the start of the current lap; splits and lap times are measured from it.
     */
    private int lapStartTime;
    private int slowdownStep;

    /* COP_CHASE: frames left until the targeted car is caught */
    private int catchTimer;

    /* HUD time display caching */
    int lastTimeShown = 0;
    String timeText;

    /* Race parameters */
    public int inputMode = 0;
    /**
     * Pause-menu row 0 to 4, also the row of menuLabels whose prompt is shown; drawHud sets it to
     * 1 during the finish.
     */
    public int menuIndex = 0;
    public static int lapsTotal = 3;
    /**
     * Number of finish frames before the results panel appears.
     */
    public static int maxTimeShown = 60;
    public int trackNumber;
    /**
     * Row in goalTimes and index into the CarSelector arrays.
     */
    public static int carIndex;
    public int opponentCount;
    public String carName;

    /* COP_CHASE mode */
    public int catches = 0;

    public static int maxCatches = 7;

    public static int initialCount = 1;

    /**
     * Cop-chase time per catch, in ms of raceTime.
     */
    public static int timeLimit = 60000;

    public boolean showHud = true;

    /* Nearest opponent tracking */
    public int position;
    /**
     * Index into opponents.cars, or -1 when no rival qualifies.
     */
    public int nearestOpponent;
    public int nearestRank;

    /* Curve zones for direction hints */
    public int[][] curveZones;
    /**
     * Icon index 0 to 3 of the current curve hint; zoneTimer counts its frames down from 20.
     */
    public int zoneCurrent;
    public int zoneTimer;
    /**
     * Next entry of curveZones to wait for; it wraps at zoneCount.
     */
    public int zoneIndex;
    public int zoneCount;

    /* Control state */
    public boolean raceActive = false;

    boolean viewChangeRequested = false;

    boolean reverse = false;

    /* Input key codes */
    public int keyAccelerate;
    /**
     * Codes 48 to 57 are the MIDP keypad codes for '0' to '9'; setInputMode assigns them per
     * scheme.
     */
    public int keyBrake;
    public int keySteerLeft;
    public int keySteerLeftAlt;
    public int keySteerLeftAlt2;
    public int keySteerRight;
    public int keySteerRightAlt;
    public int keySteerRightAlt2;
    public int keyHandbrake;
    public int keyHandbrakeAlt;
    public int keyNitroOn;
    public int keyNitroOff;
    public int keyView;

    /** Frames spent holding the brake at standstill. */
    private int stallCounter = 0;

    /* Pause menu state */
    public boolean inMenu = false;

    /**
     * Initialize and load HUD images for the race.
     * Loads countdown graphics, lap indicators, RPM displays, icon textures, and direction overlays.
     */
    public final void loadImages() {
        // The first failed load ends the try silently and leaves every later image or texture
        // null. The counter resets sit between the loads, so a failure before them also skips
        // those resets.
        try {
            startCountdown = 45;
            finishCountdown = 0;
            lapNumber = 1;

            startImage1 = Image.createImage("/Res/Start1.png");
            startImage2 = Image.createImage("/Res/Start2.png");
            startImage3 = Image.createImage("/Res/Start3.png");
            goImage = Image.createImage("/Res/Go.png");
            // Lap images and the ranks texture are per language and named with
            // GameMain.languageIndex, for example /Res/2nd_1.png.
            lapImage2 = Image.createImage((new StringBuffer()).append("/Res/2nd_").append(GameMain.languageIndex).append(".png").toString());
            lapImage3 = Image.createImage((new StringBuffer()).append("/Res/3rd_").append(GameMain.languageIndex).append(".png").toString());

            checkpointIndex = 0;
            raceTime = 0;
            bestLapDelta = 0;
            lapStartTime = 0;

            rpmImage = Image.createImage("/Res/RPM.png");
            gaugeImage = Image.createImage("/Res/Gauge.png");
            boostImage = Image.createImage("/Res/Boost.png");
            nitroBackImage = Image.createImage("/Res/No2_back.png");

            rankTexture = new Texture((new StringBuffer()).append("/Res/ranks_").append(GameMain.languageIndex).append(".bmp").toString(), true);
            copTexture = new Texture("/Res/copchase.bmp", true);

            // Both images go through loadMaskedImage to cap their alpha.
            directionImage = loadMaskedImage("/Res/RoadDirection.png", 0x90FFFFFF);
            rpmAlphaImage = loadMaskedImage("/Res/RPM_Alpha.png", 0x33FFFFFF);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads every ARGB pixel, ANDs it with alphaMask and builds an image that keeps its alpha. The
     * AND is bitwise on the alpha byte: with 0x90FFFFFF an opaque pixel (0xFF) becomes 0x90 and
     * alpha 0x7F becomes 0x10, while the colour bytes are kept. Returns null if loading fails.
     */
    final Image loadMaskedImage(String path, int alphaMask) {
        try {
            Image src = Image.createImage(path);
            int h = src.getHeight();
            int w = src.getWidth();
            int[] pixelData = new int[w * h];
            src.getRGB(pixelData, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++) {
                pixelData[i] &= alphaMask;
            }
            return Image.createRGBImage(pixelData, w, h, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds "MM:SS:CC" with two-digit fields, where the last field is hundredths of a second. 83
     * gives "00:00:08" and 61500 gives "01:01:50". Minutes of 100 or more wrap to 00, so 6000000
     * shows "00:00:00".
     */
    public final String formatTime(int milliseconds) {
        int minutes = milliseconds / 60000;
        int seconds = milliseconds % 60000 / 1000;
        int millis = milliseconds % 1000;

        if (minutes >= 100) {
            minutes = 0;
        }

        String minutesStr;
        if (minutes < 10) {
            minutesStr = (new StringBuffer()).append("0").append(minutes).toString();
        } else {
            minutesStr = Long.toString(minutes);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(minutesStr).append(":");

        String result;
        if (seconds < 10) {
            result = sb.append("0").append(seconds).toString();
        } else {
            result = sb.append(Long.toString(seconds)).toString();
        }

        result = (new StringBuffer()).append(result).append(":").toString();

        int centisec = millis / 10;
        if (centisec < 10) {
            result = (new StringBuffer()).append(result).append("0").append(centisec).toString();
        } else {
            result = (new StringBuffer()).append(result).append(Long.toString(centisec)).toString();
        }

        return result;
    }

    /**
     * Fills a rectangle with an ARGB colour and blends it when alpha is below 0xFF. drawRGB with
     * scanlength 0 reads the same width-long row for every line, so one row buffer covers the
     * whole height.
     */
    public static final void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        // Only the part inside the clip is drawn, since not every phone clips drawRGB itself.
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        x = Math.max(x, graphics.getClipX());
        y = Math.max(y, graphics.getClipY());
        width = right - x;
        height = bottom - y;
        // Nothing is drawn when the rectangle lies wholly outside the clip.
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width];
        for (int i = 0; i < width; i++) {
            pixels[i] = color;
        }
        graphics.drawRGB(pixels, 0, 0, x, y, width, height, true);
    }

    /**
     * Draws the rev dial, speed, gear and nitro gauge in the bottom corners. Each call also adds
     * nitroRate / 256 to nitroCharge, so nitro fills only on HUD frames before the finish.
     */
    private void drawSpeedometer(Graphics graphics) {
        /* Draw RPM gauge background */
        graphics.drawImage(rpmAlphaImage, 176, 218, 40);
        graphics.drawImage(rpmImage, 176, 218, 40);

        /* Speed display: (speed * 36000) / 55000 */
        int displaySpeed = player.speed * 36000 / 55000;
        // Speed 150 shows as 98; in reverse the number is shown negative.
        if ((player.flags & Player.FLAG_REVERSE) != 0) {
            displaySpeed = -displaySpeed;
        }

        /* Needle angle from engine RPM */
        int engineRpm = player.rpm;
        // maxRpm is column 3 of the current gear's row; gearIndex counts from 1.
        int maxRpm = player.gearTable[player.gearIndex - 1][3];
        // At 1000 rpm the needle sits at angle 880, and it swings linearly with rpm from there.
        int angle = 880 + (engineRpm - 1000) * (Geometry.FULL_ANGLE - 220) / (2 * maxRpm);

        /* Draw RPM needle */
        graphics.setColor(0xFF0000);
        // The needle runs from radius 1 to radius 21 pixels around (159, 203).
        int needleOuterX = 159 + 21 * Geometry.cos(angle) / (Geometry.ONE * 2);
        int needleOuterY = 203 + 21 * Geometry.sin(angle) / (Geometry.ONE * 2);
        int needleInnerX = 159 + 1 * Geometry.cos(angle) / (Geometry.ONE * 2);
        int needleInnerY = 203 + 1 * Geometry.sin(angle) / (Geometry.ONE * 2);
        graphics.drawLine(needleOuterX, needleOuterY, needleInnerX, needleInnerY);

        graphics.setColor(0xFFFFFF);
        int speedTextY = 207;
        if (GameMain.advancedMode && GameMain.isAdvancedMode()) {
            speedTextY -= 3;
        }
        game.titleFont.drawString(graphics, Long.toString(displaySpeed), 176, speedTextY, 24);

        /* Draw gear indicator */
        int gearDisplay;
        // A negative displayGear is shown as 10.
        if ((gearDisplay = player.displayGear) < 0) {
            gearDisplay = 10;
        }
        game.titleFont.drawString(graphics, Long.toString(gearDisplay), 175, 198, 40);

        /* Boost gauge */
        player.nitroCharge += player.nitroRate / 256;
        if (player.nitroCharge > Player.MAX_NITRO) {
            player.nitroCharge = Player.MAX_NITRO;
        }

        // Each 256 of nitroCharge is one boost icon, placed 12 pixels apart; 700 gives 2 icons and
        // a remainder of 188 for the bar.
        int nitroUnits = player.nitroCharge / 256;
        int gaugeFraction = player.nitroCharge % 256;
        graphics.drawImage(nitroBackImage, 0, 218, 36);
        // The bar shows nitroCharge % 256 scaled to 53 px, so 128 draws 26 px.
        graphics.drawRegion(gaugeImage, 0, 0, gaugeFraction * 53 / 256, 16, 0, 0, 218, 36);

        for (int i = 0; i < nitroUnits; i++) {
            // While nitroTimer is non-zero, the last icon is cut to 12 × nitroTimer /
            // NITRO_DURATION pixels wide.
            if (i == nitroUnits - 1 && player.nitroTimer != 0) {
                int fillWidth = 12 * player.nitroTimer / Player.NITRO_DURATION;
                graphics.drawRegion(boostImage, 0, 0, fillWidth, 8, 0, 4 + 12 * i, 218, 36);
            } else {
                graphics.drawImage(boostImage, 4 + 12 * i, 218, 36);
            }
        }

        // A black strip over the bottom four rows and a small white triangle finish the dial area.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 218, 176, 4);
        graphics.setColor(0xFFFFFF);
        graphics.fillTriangle(174, 218, 169, 218, 172, 220);
    }

    final void onRankChange(int oldPos, int newPos) {
        // A rank change resets the warning timer unless the new rank is 8; in mode 25 it also
        // ends the current message.
        if (oldPos != newPos && newPos != 8) {
            player.warningTimer = 0;
            if (raceMode == 25) {
                messageTimer = 0;
            }
        }
        // Taking first place queues message 46 for 30 frames, except in cop chase.
        if (newPos == 1 && oldPos != newPos && raceMode != 27) {
            messageId = 46;
            messageTimer = 30;
        }
    }

    /**
     * Called once per completed lap from drawHud. No hits that lap queues message 45, 1 to 9 hits
     * queue message 44, and 10 or more queue nothing. lapHits is then zeroed for the next lap.
     */
    final void lapFinished() {
        if (player.lapHits == 0) {
            messageId = 45;
            messageTimer = 30;
        } else if (player.lapHits < 10) {
            messageId = 44;
            messageTimer = 30;
        }
        player.lapHits = 0;
    }

    /**
     * Picks at most one new message and draws the active one. A message runs 30 frames, and a new
     * one is chosen only after the old one ends, except FLAG_STUCK, which takes over at once.
     */
    private void drawMessages(Graphics g) {
        // While the player is stuck, this returns before drawing and holds the timer at 30.
        // Message 42 stays hidden until the flag clears, then slides in from the start.
        if ((player.flags & Player.FLAG_STUCK) != 0) {
            messageId = 42;
            messageTimer = 30;
            return;
        }

        if (messageTimer == 0) {
            if ((player.flags & Player.FLAG_CRASHED) != 0) {
                messageId = 47;
                messageTimer = 30;
                return;
            }

            // Warn about nearby traffic at high speed
            if (raceMode == 25 && player.speed * 36000 / 55000 > 90) {
                // In mode 25 above a shown speed of 90, any traffic car moving against or across
                // the player's heading (dot product ≤ 0) within 600 units triggers message 48. The
                // first match ends the scan.
                for (int i = 0; i < opponents.traffic.length; i++) {
                    int directionX = opponents.traffic[i].direction.x;
                    int directionZ = opponents.traffic[i].direction.z;
                    int innerProduct = directionX * player.heading.x + directionZ * player.heading.z;

                    if (innerProduct <= 0) {
                        long distance = Geometry.distance(opponents.traffic[i].position, player.location);
                        if (distance < 600L) {
                            messageId = 48;
                            messageTimer = 30;
                            return;
                        }
                    }
                }
            }

            // Mode-specific timer warnings
            switch (raceMode) {
                case 25:
                    // Mode warnings repeat at most once per 10000 ms of warningTimer: rank 8 in
                    // mode 25, under 30 s left of the goal time in 26, and under 30 s left of the
                    // catch time in 27.
                    if (player.warningTimer > 10000 && player.rank == 8) {
                        messageId = 43;
                        messageTimer = 30;
                        player.warningTimer = 0;
                    }
                    break;
                case 26:
                    int timeRemaining = goalTimes[carIndex][trackNumber - 1] - raceTime;
                    if (timeRemaining < 30000 && timeRemaining > 0 && player.warningTimer > 10000) {
                        messageId = 43;
                        messageTimer = 30;
                        player.warningTimer = 0;
                    }
                    break;
                case 27:
                    int catchTimeLeft = timeLimit - raceTime;
                    if (catchTimeLeft < 30000 && player.warningTimer > 10000) {
                        messageId = 43;
                        messageTimer = 30;
                        player.warningTimer = 0;
                    }
                    break;
            }
        }

        // The x position comes from messageOffsets[messageTimer], which produces the slide. The
        // timer drops after drawing, so index 0 is never shown.
        if (messageTimer > 0) {
            game.titleFont.setStyle(0);
            game.titleFont.drawStringId(g, messageId, messageOffsets[messageTimer], 193, 36);
            messageTimer--;
        }
    }

    /**
     * Update engine revs and RPM during the countdown.
     * Revs up while the accelerator is held, drops otherwise.
     */
    private void updateThrottle() {
        // pedal 1 revs the engine up by the scaled step of 64 per frame, up to gearTable[1][1].
        // Otherwise revs fall by the same step while at least 64 remain.
        if (pedal == 1) {
            player.revLevel += game.identityScale(64);
            if (player.revLevel > player.gearTable[1][1]) {
                player.revLevel = player.gearTable[1][1];
            }
        } else {
            if (player.revLevel >= 64) {
                player.revLevel -= game.identityScale(64);
            }
        }

        // revLevel as a fraction of gearTable[1][1], in Geometry.ONE units, goes through
        // throttleCurve and places rpm between gearTable[1][2] and gearTable[1][3].
        int throttlePercent = player.revLevel * Geometry.ONE / player.gearTable[1][1];
        int scaledPercent = player.throttleCurve(throttlePercent);
        player.rpm = player.gearTable[1][2] + scaledPercent * (player.gearTable[1][3] - player.gearTable[1][2]) / Geometry.ONE;

        // The launch frame judges the revs. With gearTable[1][1] = 900, revs of 600 cause
        // wheelspin 13 and drop to 300, revs of 400 drop to 300, and revs of 200 halve to 100.
        if (startCountdown == 1) {
            if (player.revLevel > player.gearTable[1][1] / 2) {
                player.wheelspin = 13;
                player.revLevel = player.gearTable[1][1] / 3;
            } else if (player.revLevel > player.gearTable[1][1] / 3) {
                player.revLevel = player.gearTable[1][1] / 3;
            } else {
                player.revLevel = player.revLevel / 2;
            }
        }
    }

    /**
     * Update player position relative to opponents and find nearest rival.
     * Considers track progress and heading for ranking.
     */
    public final void updatePositions() {
        // Read before the raceActive check; when racing is off nothing changes and onRankChange
        // is not called.
        int oldPosition = player.rank;
        if (!raceActive) {
            return;
        }

        // The player's rank is 1 plus each rival with more absolute progress. Equal progress is
        // settled by the sign of the dot product of tmpDirection with an edge vector taken from
        // the road vertex data at 12 + segment × 72; a negative result counts the rival as ahead.
        int playerRank = 1;
        nearestOpponent = -1;
        long nearestDist = 0L;
        int playerProgress = player.progressSegment + player.lap * road.segmentCount;

        for (int i = 0; i < opponentCount; i++) {
            tmpDirection.set(Geometry.delta(player.location, opponents.cars[i].position));

            // Only active, uncaught rivals can be chosen. In cop chase each one replaces the
            // choice, so the last in array order wins. Elsewhere, a rival one rank behind, or one
            // rank ahead within 3 segments, replaces it outright. Because nearestDist starts at 0,
            // the distance test can only swap a rival chosen that way for a closer one.
            if (opponents.cars[i].active && !opponents.cars[i].caught) {
                long distSq = tmpDirection.x * tmpDirection.x + tmpDirection.z * tmpDirection.z;
                int rankGap = opponents.cars[i].rank - player.rank;

                if (raceMode == 27 || rankGap == 1 || rankGap == -1 && Math.abs(opponents.cars[i].progress - playerProgress) < 3) {
                    nearestDist = distSq;
                    nearestOpponent = i;
                } else if (nearestDist > distSq) {
                    nearestDist = distSq;
                    nearestOpponent = i;
                }
            }

            if (playerProgress < opponents.cars[i].progress) {
                playerRank++;
            } else if (playerProgress == opponents.cars[i].progress) {
                int segLineStart = 12 + player.segment * 72;
                int lineCX = road.vertices[segLineStart + 3] - road.vertices[segLineStart + 6];
                int lineCY = road.vertices[segLineStart + 4] - road.vertices[segLineStart + 7];
                int lineCZ = road.vertices[segLineStart + 5] - road.vertices[segLineStart + 8];
                Vector3D segToPlayer = new Vector3D(lineCX, lineCY, lineCZ);
                if (Vector3D.innerProduct(segToPlayer, tmpDirection) < 0) {
                    playerRank++;
                }
            }
        }

        position = playerRank;
        player.rank = playerRank;

        // Rival ranks follow array order around the player. With position 3, cars 0 and 1 get
        // ranks 1 and 2 and car 2 gets rank 4. drawResults relies on this layout.
        for (int i = 0; i < opponentCount; i++) {
            opponents.cars[i].rank = i + 1;
            if (opponents.cars[i].rank >= position) {
                opponents.cars[i].rank++;
            }
        }

        // nearestRank uses the same shift: car 2 with the player at position 3 is rank 4.
        if (nearestOpponent != -1) {
            nearestRank = nearestOpponent + 1;
            if (position <= nearestRank) {
                nearestRank++;
            }
        }

        onRankChange(oldPosition, player.rank);
    }

    /**
     * Projects a world point to screen pixels through the camera's view transform. Returns false
     * for points at or behind the camera plane, leaving screenPos holding the transformed
     * coordinates. The angle is lastPerspective / 720 of a full turn. The scale is the half-screen
     * size (88 wide, 110 high) times cos/sin of that angle, and the result is shifted to the
     * screen centre.
     */
    public final boolean projectPoint(Vector3D worldPos, Vector3D screenPos) {
        screenPos.set(camera.viewTrans.transform(worldPos));

        if (screenPos.z <= 0) {
            return false;
        }

        int angle = lastPerspective * Geometry.FULL_ANGLE / 720;
        int projX = 88 * Util3D.cos(angle) / Util3D.sin(angle);
        int projY = 110 * Util3D.cos(angle) / Util3D.sin(angle);

        screenPos.x = projX * screenPos.x / screenPos.z;
        screenPos.y = projY * screenPos.y / screenPos.z;

        screenPos.x += 88;
        screenPos.y += 110;

        return true;
    }

    /**
     * Draw direction indicator for upcoming curves.
     * Displays left/right turn icon based on curve ahead.
     */
    private void drawDirection(Graphics graphics) {
        // Hints play in list order. When the player reaches the next zone's start segment, its
        // icon shows for 20 frames and the index moves on, wrapping to 0 after zoneCount so the
        // list replays on the next lap.
        if (curveZones[zoneIndex][0] == player.segment) {
            zoneTimer = 20;
            zoneCurrent = curveZones[zoneIndex][1];
            zoneIndex++;
            if (zoneIndex >= zoneCount) {
                zoneIndex = 0;
            }
        }

        int yOffset = 0;
        if (zoneTimer > 0) {
            if (raceMode == 27) {
                yOffset = 10;
            }

            // Icons 0 and 1 come from the first two 32-pixel cells as stored. Icons 2 and 3 reuse
            // those cells with transform 2, the MIDP Sprite mirror. Cop chase draws them 10 pixels
            // lower.
            if (zoneCurrent <= 1) {
                graphics.drawRegion(directionImage, zoneCurrent * 32, 0, 32, 32, 0, 88, 40 + yOffset, 3);
            } else {
                graphics.drawRegion(directionImage, (zoneCurrent - 2) * 32, 0, 32, 32, 2, 88, 40 + yOffset, 3);
            }

            zoneTimer--;
        }
    }

    /**
     * Sums road.curvature over count segments from start, leaving out any single value of
     * magnitude 600 or more; for example, 300, 700 and -100 sum to 200.
     */
    private int sumCurve(int start, int count) {
        int sum = 0;
        for (int i = start; i < start + count; i++) {
            int curveValue;
            if (Math.abs(curveValue = road.curvature(i)) < 600) {
                sum += curveValue;
            }
        }
        return sum;
    }

    /**
     * Above 739 gives 2, above 341 gives 1, below -739 gives 4 and below -341 gives 3; anything
     * from -341 to 341 is 0. For example, 500 gives 1 and -800 gives 4.
     */
    final int classifyCurve(int curvature) {
        if (curvature > 739) {
            return 2; // Sharp, positive direction
        }
        if (curvature > 341) {
            return 1; // Gentle, positive direction
        }
        if (curvature < -739) {
            return 4; // Sharp, negative direction
        }
        if (curvature < -341) {
            return 3; // Gentle, negative direction
        }
        return 0; // Straight
    }

    /**
     * Build list of curve zones for direction hints.
     * Analyzes road curvature to identify meaningful turn indicators on track.
     */
    final void buildCurveZones() {
        // Scans forward from the player's start segment to the end of the lap. A sharp sum over 8
        // segments takes precedence and is stored as icon 1 or 3, after which the scan moves 8
        // segments. Otherwise a gentle sum over 4 segments is stored as icon 0 or 2 and the scan
        // moves 4; with neither, it moves 1. A sharp 4-segment sum without a sharp 8-segment sum
        // records nothing.
        int currentSegment = player.segment;
        int zoneCount = 0;
        curveZones = new int[32][2];

        for (int i = 0; i < 32; i++) {
            curveZones[i] = new int[2];
        }

        this.zoneCount = 0;

        while (currentSegment < road.segmentCount) {
            int longCurve = classifyCurve(sumCurve(currentSegment, 8));
            int shortCurve = classifyCurve(sumCurve(currentSegment, 4));
            int skipSegments;

            if (longCurve == 2 || longCurve == 4) {
                curveZones[zoneCount][0] = currentSegment;
                curveZones[zoneCount][1] = longCurve - 1;
                zoneCount++;
                this.zoneCount = zoneCount;
                skipSegments = 7;
            } else if (shortCurve == 1 || shortCurve == 3) {
                curveZones[zoneCount][0] = currentSegment;
                curveZones[zoneCount][1] = shortCurve - 1;
                zoneCount++;
                this.zoneCount = zoneCount;
                skipSegments = 3;
            } else {
                currentSegment++;
                continue;
            }

            currentSegment += skipSegments + 1;
        }

        this.zoneCount = zoneCount;
    }

    /**
     * Holding the pedal -1 input at zero speed for 5 frames sets reverse once, stores the
     * camera mode and leaves cockpit for chase. Any speed or other input resets the count.
     */
    private void updateStall() {
        if (pedal == -1) {
            if (player.speed != 0) {
                stallCounter = 0;
                return;
            }

            stallCounter++;
            // Testing for exactly 5 makes this fire once per stop; the counter keeps rising while
            // the brake stays held.
            if (stallCounter == 5) {
                reverse = true;
                camera.previousMode = camera.mode;
                if (camera.mode == Camera.MODE_COCKPIT) {
                    camera.mode = Camera.MODE_CHASE;
                }
            }
        } else {
            stallCounter = 0;
        }
    }

    /**
     * Draws a translucent black box through fillRectColor, with a light grey top and left edge and
     * a black bottom and right edge.
     */
    public static final void drawPanel(Graphics g, int color, int x, int y, int width, int height) {
        fillRectColor(g, 0x99000000, x, y, width, height);
        g.setColor(0xB0B0B0);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x, y, x + width, y);
        g.setColor(0);
        g.drawLine(x + width, y + 1, x + width, y + height);
        g.drawLine(x, y + height, x + width, y + height);
    }

    /**
     * Selects a result-menu group and puts the cursor on its first entry; group 1 has three
     * entries and the others two.
     */
    final void setMenu(int menuId) {
        menuGroup = menuId;
        menuCursor = 0;
        menuCount = menuItems[menuId].length;
    }

    /**
     * Entries are centred around y 172 in 12-pixel steps, so three entries start at 154 and two at
     * 160. Each entry is an index into menuKeys, whose value is the string id.
     */
    private void drawMenuItems(Graphics g) {
        drawPanel(g, 0x99000000, 2, 150, 172, 42);
        int yPos = 172 - menuCount * 12 / 2;

        for (int i = 0; i < menuCount; i++) {
            if (i == menuCursor) {
                game.titleFont.setStyle(1);
            } else {
                game.titleFont.setStyle(0);
            }

            game.titleFont.drawStringId(g, menuKeys[menuItems[menuGroup][i]], 88, yPos, 17);
            yPos += 12;
        }

        game.titleFont.setStyle(0);
        game.titleFont.drawStringId(g, 54, 0, 220, 36);
    }

    /**
     * Passes the chosen menuItems value, which is a menuKeys index, to the owner; group 1's
     * entries are 0, 3 and 1.
     */
    final void confirmMenu() {
        confirmed = true;
        game.enterRaceSelect(menuItems[menuGroup][menuCursor]);
    }

    /**
     * Draw the pause menu, the controls screen or the confirmation prompt.
     */
    private void drawMenu(Graphics g) {
        // Three screens share this method: the controls text for the current scheme, the
        // confirmation prompt for menuIndex, or the five-row pause menu.
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 220);
        if (controlsOpen) {
            drawPanel(g, 0x99000000, 8, 33, 167, 154);
            g.setColor(0xFFFFFF);
            game.bodyFont.setSpacing(4);
            game.bodyFont.drawStringAligned(g, StringTable.getString(0, 116 + GameMain.controlScheme), 88, 38, 17);
            game.bodyFont.resetSpacing();
            g.setColor(0);
            g.fillRect(0, 205, 176, 16);
            game.titleFont.drawString(g, StringTable.getString(0, 55), 0, 220, 36);
            game.titleFont.drawString(g, StringTable.getString(0, 56), 176, 220, 40);
            return;
        }
        if (confirmOpen) {
            drawMessageBox(g, StringTable.getString(0, menuLabels[menuIndex][1]));
            return;
        }
        int yPos = 60;
        drawPanel(g, 0x99000000, 10, 60, 161, 100);
        yPos += 10;
        for (int i = 0; i < 5; i++) {
            if (menuIndex == i) {
                game.titleFont.setStyle(1);
            } else {
                game.titleFont.setStyle(0);
            }
            // Row 2 also shows the sound state as text 118 + soundEnabled.
            game.titleFont.drawString(g,
                    new StringBuffer().append(StringTable.getString(0, menuLabels[i][0]))
                    .append(i != 2 ? "" : new StringBuffer().append(" : ").append(StringTable.getString(0, 118 + GameMain.soundEnabled)).toString())
                    .toString(), 88, yPos, 17);
            yPos += 18;
        }
        game.titleFont.setStyle(0);
        g.setColor(0);
        g.fillRect(0, 205, 176, 16);
        game.titleFont.setStyle(0);
        game.titleFont.drawString(g, StringTable.getString(0, 54), 0, 220, 36);
        game.titleFont.drawString(g, StringTable.getString(0, 104), 176, 220, 40);
    }

    /**
     * Draw a wrapped message in a panel with the two soft key labels below.
     */
    public static final void drawMessageBox(Graphics g, String text) {
        GameMain.bodyFont.setText(text);
        // setText measures the text before the panel is sized from BitmapFont.blockHeight.
        drawPanel(g, 0x99000000, 3, MessageLayout.boxY, 172, BitmapFont.blockHeight + 9);
        GameMain.bodyFont.setStyle(0);
        GameMain.bodyFont.setSpacing(0);
        GameMain.bodyFont.drawStringAligned(g, text, 88, MessageLayout.textY, 17);
        fillRectColor(g, 0x99000000, 0, 208, 176, 13);
        GameMain.titleFont.setStyle(0);
        GameMain.titleFont.setSpacing(0);
        GameMain.titleFont.drawString(g, StringTable.getString(0, 121), 3, 219, 36);
        GameMain.titleFont.drawString(g, StringTable.getString(0, 120), 173, 219, 40);
    }

    /**
     * Updates won on every call. Only the first call estimates the rival times, records the result
     * with the owner and opens the result menu that getResultType picks.
     */
    public final void setResult(boolean won) {
        this.won = won;
        if (!resultSent) {
            estimateFinishTimes();
            game.recordResult(trackNumber - 1, raceMode, raceTime, this.won);
            resultSent = true;
            setMenu(getResultType());
        }
    }

    /**
     * Select the result menu group from the race outcome.
     */
    public final int getResultType() {
        // Career result groups: 3 for a win in the stage's last race, 1 for another win, 2 for a
        // loss; 0 outside the career.
        if (won && game.careerRace) {
            if (game.isStageEnd()) {
                return 3;
            }
            return 1;
        }
        if (!won && game.careerRace) {
            return 2;
        }
        if (!game.careerRace) {
            return 0;
        }
        return -1;
    }

    public final boolean hasWon() {
        return won;
    }

    public final void checkFinish() {
        // Cop chase ends when maxCatches cars are caught or the time runs out; other modes end
        // after lapsTotal laps.
        switch (raceMode) {
            case 27:
                if (catches < maxCatches && timeLimit - raceTime > 0) {
                    if (lapNumber >= lapsTotal + 1) {
                    }
                    break;
                }
                raceEnded = true;
                break;
            default:
                if (lapNumber >= lapsTotal + 1) {
                    raceEnded = true;
                }
                break;
        }
        if (!raceEnded) {
            return;
        }
        // Runs on every update once the race has ended. Modes 24 and 25 win with a top-three
        // place, 26 under the goal time, and 27 only when every car was caught.
        switch (raceMode) {
            case 24:
            case 25:
                setResult(position <= 3);
                break;
            case 26:
                setResult(raceTime < goalTimes[carIndex][trackNumber - 1]);
                return;
            case 27:
                setResult(catches >= maxCatches || timeLimit - raceTime > 0);
                return;
            default:
                break;
        }
    }

    /**
     * Draw the results panel for the current mode and the result menu.
     */
    final void drawResults(Graphics g) {
        // The title is text 76 when won and 77 otherwise.
        String title = hasWon() ? StringTable.getString(0, 76) : StringTable.getString(0, 77);
        switch (raceMode) {
            case 25:
                {
                    drawPanel(g, 0x99000000, 2, 2, 172, 66);
                    game.titleFont.setStyle(0);
                    game.titleFont.drawString(g, title, 88, 4, 17);
                    boolean playerListed = false;
                    int yPos = 18;
                    // Rows 1 to 4 put the player at its position and rivals elsewhere. Position 2
                    // gives car 0, the player, car 1, car 2. With the player fifth, row 4 would be
                    // car 3, but the player replaces it, labelled with the real rank.
                    for (int rank = 1; rank <= 4; rank++) {
                        String name;
                        String time;
                        if (position == rank) {
                            playerListed = true;
                            name = new StringBuffer().append(StringTable.getString(0, 78)).append(" ").toString();
                            time = formatTime(raceTime);
                        } else {
                            // Rows below the player's hold the car ranked there, one array place back.
                            TrackCache car = opponents.cars[position < rank ? rank - 2 : rank - 1];
                            name = new StringBuffer().append(car.driver.name).append(" ").toString();
                            time = formatTime(car.finishTime);
                        }
                        if (rank == 4 && !playerListed) {
                            name = new StringBuffer().append(StringTable.getString(0, 78)).append(" ").toString();
                            time = formatTime(raceTime);
                            game.titleFont.setStyle(0);
                            game.titleFont.drawString(g, new StringBuffer().append(Long.toString(position)).append(" ").toString(), 5, yPos, 20);
                        } else {
                            game.titleFont.setStyle(0);
                            game.titleFont.drawString(g, new StringBuffer().append(rank).append(" ").toString(), 5, yPos, 20);
                        }
                        game.titleFont.setStyle(0);
                        game.titleFont.drawString(g, name, 15, yPos, 20);
                        game.titleFont.setStyle(1);
                        game.titleFont.drawString(g, time, 122, yPos, 20);
                        yPos += 15;
                    }
                    game.titleFont.setStyle(0);
                    game.titleFont.drawString(g, StringTable.getString(0, 80), 5, yPos + 4, 20);
                    game.titleFont.setStyle(1);
                    game.titleFont.drawString(g, formatTime(targetTime), 122, yPos + 4, 20);
                    break;
                }
            // Time trial lists the race time, the goal for this car and track, and targetTime.
            case 26:
                drawPanel(g, 0x99000000, 2, 29, 172, 50);
                game.titleFont.setStyle(0);
                game.titleFont.drawString(g, new StringBuffer().append(StringTable.getString(0, 79)).append(":").toString(), 5, 48, 20);
                game.titleFont.drawString(g, new StringBuffer().append(StringTable.getString(0, 75)).append(":").toString(), 5, 64, 20);
                game.titleFont.drawString(g, new StringBuffer().append(StringTable.getString(0, 80)).append(":").toString(), 5, 80, 20);
                game.titleFont.drawString(g, title, 88, 34, 17);
                game.titleFont.setStyle(1);
                game.titleFont.drawString(g, formatTime(raceTime), 122, 48, 20);
                game.titleFont.drawString(g, formatTime(goalTimes[carIndex][trackNumber - 1]), 122, 64, 20);
                game.titleFont.drawString(g, formatTime(targetTime), 122, 80, 20);
                break;
            // Cop chase shows catches over maxCatches.
            case 27:
                drawPanel(g, 0x99000000, 2, 34, 172, 43);
                game.titleFont.setStyle(0);
                game.titleFont.drawString(g, title, 88, 39, 17);
                game.titleFont.drawString(g, new StringBuffer().append(StringTable.getString(0, 81)).append(": ").toString(), 5, 58, 20);
                game.titleFont.setStyle(1);
                game.titleFont.drawString(g, new StringBuffer().append("").append(catches).append("/").append(maxCatches).toString(), 171, 58, 24);
                break;
            default:
                break;
        }
        // The result menu set by setMenu sits under every panel.
        drawMenuItems(g);
    }

    public final void release() {
        if (opponents != null) {
            opponents.release();
        }
        System.gc();
    }

    boolean controlsOpen = false;
    boolean confirmOpen = false;

    /**
     * Each pause-menu row is {label id, prompt id}. Only row 1 reaches the confirmation prompt,
     * through the default branch of the selection switch, so only its prompt id 112 is read.
     */
    static int[][] menuLabels = {
        {104, 0},
        {105, 112},
        {106, 0},
        {107, 0},
        {108, 0}
    };

    /* Menu system */
    int[] menuKeys = {82, 83, 60, 84, 85};
    /**
     * Result-menu groups chosen by getResultType; the values index menuKeys.
     */
    int[][] menuItems = {
        {0, 4},
        {0, 3, 1},
        {0, 4},
        {0, 2}
    };

    /* Per-track values handed to TrackCache */
    static int[] timeAdjust = {32, 28, 28};
    static int[] scoreAdjust = {13, 11, 11};

    static int[] gearLimit = {2, 2, 2};

    /**
     * These three fields describe the result menu, kept apart from the pause menu's menuIndex.
     */
    int menuGroup = 1;
    int menuCursor = 0;
    int menuCount;

    /* Target time in milliseconds for each race mode */
    private int targetTime;

    /* Formatted goal time shown in Time Trial */
    private String goalText;

    /* Current driving inputs (-1, 0, +1) */
    public static int pedal;
    /**
     * Inputs are static: the key handlers write them and update reads them. steerValue and pedal
     * range from -1 to 1.
     */
    public static int steerValue;
    public static int nitroInput;
    public static boolean handbrake;

    /* AI boost levels for each rival car */
    public int[] boostLevels = {3, 2, 2, 2, 2, 2, 2, 2};

    /* Countdown animation timing */
    long countdownTimer = 0L;
    /**
     * countdownPhase 0 to 3 picks the 3, 2, 1 and GO images; countdownDurations gives the
     * wall-clock ms for phases 0 to 2.
     */
    int countdownPhase = 0;
    long[] countdownDurations = {1000L, 1000L, 800L};

    /* Message display state */
    private int messageTimer = 0;
    /**
     * messageTimer counts 30 frames down and indexes messageOffsets, so it must stay within 0 to
     * 30.
     */
    private int messageId;

    /* Reusable coordinate vector for position calculation */
    Vector3D tmpDirection = new Vector3D();

    //------------------------------------------------------------------
    // Input handling
    //------------------------------------------------------------------

    public final void setInputMode(int mode) {
        // Scheme 1 maps accelerate to '6', brake '9', steer '4' and '5', handbrake '3', nitro '7'
        // and '8', and view '0'. Any other scheme sets keyAccelerate to 0, which matches no
        // numeric key, and relies on pedal staying at 1; it uses brake '8', steer '4' and '6',
        // handbrake '5' or '2', and nitro '7' and '9'.
        inputMode = mode;
        if (mode == 1) {
            /* Normal steering controls */
            keyAccelerate = 54;
            keyBrake = 57;
            keySteerLeft = 52;
            keySteerLeftAlt = 52;
            keySteerLeftAlt2 = 52;
            keySteerRight = 53;
            keySteerRightAlt = 53;
            keySteerRightAlt2 = 53;
            keyHandbrake = 51;
            keyHandbrakeAlt = 51;
            keyNitroOn = 55;
            keyNitroOff = 56;
            keyView = 48;
        } else {
            /* Alternative/raw key codes */
            keyAccelerate = 0;
            keyBrake = 56;
            keySteerLeft = 52;
            keySteerLeftAlt = 52;
            keySteerLeftAlt = 52;
            keySteerRight = 54;
            keySteerRightAlt = 54;
            keySteerRightAlt2 = 54;
            keyHandbrake = 53;
            keyHandbrakeAlt = 50;
            keyNitroOn = 55;
            keyNitroOff = 57;
            keyView = 48;

            // In the second scheme the pedal accelerator input is held by default.
            pedal = 1;
        }
    }

    /**
     * While racing, a press updates the static inputs. It then either navigates the result menu,
     * once finishCountdown reaches maxTimeShown, or opens the pause menu on -6 or -7 after the
     * countdown. While paused, a press moves through the five-row menu and acts on the selected
     * row.
     */
    public final void onKeyPressed(int keyCode) {
        if (!inMenu) {
            /* Input + nitro handling during race */
            if (keyCode == -3 || keySteerLeft == keyCode || keySteerLeftAlt == keyCode || keySteerLeftAlt2 == keyCode) {
                // Left adds 1 and right subtracts 1, clamped to ±1, and releases undo them, so
                // holding both reads 0. Press left gives 1, press right gives 0, release left
                // gives -1.
                if (++steerValue > 1) {
                    steerValue = 1;
                }
            } else if (keyCode == -4 || keySteerRight == keyCode || keySteerRightAlt == keyCode || keySteerRightAlt2 == keyCode) {
                if (--steerValue < -1) {
                    steerValue = -1;
                }
            }

            if (keyCode == keyNitroOn) {
                nitroInput = 1;
            } else if (keyCode == keyNitroOff) {
                nitroInput = -1;
            }

            // In scheme 1 the pedal and handbrake keys also clear nitroInput; the other scheme
            // leaves it.
            if (inputMode == 1) {
                if (keyCode == -1 || keyAccelerate == keyCode) {
                    pedal = 1;
                    reverse = false;
                    nitroInput = 0;
                } else if (keyCode == -2 || keyBrake == keyCode) {
                    pedal = -1;
                    handbrake = false;
                    nitroInput = 0;

                    // Braking at standstill sets reverse at once, as updateStall does after 5 held
                    // frames, and leaves cockpit view for chase.
                    if (player.speed == 0 && pedal == -1) {
                        reverse = true;
                        camera.previousMode = camera.mode;
                        if (camera.mode == Camera.MODE_COCKPIT) {
                            camera.mode = Camera.MODE_CHASE;
                        }
                    }
                } else if (keyCode == -5 || keyHandbrake == keyCode || keyHandbrakeAlt == keyCode) {
                    handbrake = true;
                    nitroInput = 0;
                } else if (keyView == keyCode) {
                    viewChangeRequested = true;
                }
            } else {
                if (keyCode == -1 || keyAccelerate == keyCode) {
                    pedal = 1;
                    reverse = false;
                } else if (keyCode == -2 || keyBrake == keyCode) {
                    pedal = -1;
                    handbrake = false;

                    if (player.speed == 0 && pedal == -1) {
                        reverse = true;
                        camera.previousMode = camera.mode;
                        if (camera.mode == Camera.MODE_COCKPIT) {
                            camera.mode = Camera.MODE_CHASE;
                        }
                    }
                } else if (keyCode == -5 || keyHandbrake == keyCode || keyHandbrakeAlt == keyCode) {
                    handbrake = true;
                } else if (keyView == keyCode) {
                    viewChangeRequested = true;
                }
            }

            /* Race finish menu navigation */
            if (finishCountdown >= maxTimeShown) {
                // Once the results show, keyAccelerate, 50 or 1 move up and -2, 56 or 6 move down, both
                // wrapping; 53 or -6 confirms.
                if (keyCode == keyAccelerate || 50 == keyCode || 1 == keyCode) {
                    // In scheme 0 keyAccelerate is 0, so only 50 and 1 move the cursor up there.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuCount - 1;
                    }
                }
                if (keyCode == -2 || 56 == keyCode || 6 == keyCode) {
                    menuCursor++;
                    if (menuCursor >= menuCount) {
                        menuCursor = 0;
                    }
                }
                if (keyCode == 53 || keyCode == -6) {
                    confirmMenu();
                    return;
                }
            } else if (keyCode == -6 || keyCode == -7) {
                if (startCountdown == 0) {
                    // Setting inMenu stops update and the HUD; the menu opens on row 0.
                    RaceMIDlet.getInstance().changeState(3);
                    inMenu = true;
                    menuIndex = 0;
                    return;
                }
            }
        } else {
            /* Pause menu navigation */
            if (confirmOpen) {
                /* Confirmation prompt open: ignore navigation */
            } else if (keyCode == -1 || keyCode == 50) {
                // The pause menu wraps over its 5 rows, menuLabels.length.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuLabels.length - 1;
                }
            } else if (keyCode == 56 || -2 == keyCode) {
                menuIndex++;
                if (menuIndex > menuLabels.length - 1) {
                    menuIndex = 0;
                }
            }

            /* Pause menu selection */
            if (keyCode == -5 || keyHandbrake == keyCode || keyCode == 53 || keyCode == -6) {
                // On the confirmation prompt, selecting ends the race through finished. On the
                // controls screen it swaps the scheme between 0 and 1, remaps the keys and saves.
                if (confirmOpen) {
                    inMenu = false;
                    confirmOpen = false;
                    finished = true;
                    GameMain.transitionDone = false;
                    return;
                }

                if (controlsOpen) {
                    GameMain.controlScheme = (byte)(1 - GameMain.controlScheme);
                    setInputMode(GameMain.controlScheme);
                    game.writeSaveData();
                    return;
                }

                switch (menuIndex) {
                    default:
                        // Only row 1 reaches this branch; it opens the prompt whose text is
                        // menuLabels[1][1].
                        confirmOpen = true;
                        return;

                    case 0:
                        // inMenu is cleared before resetSteer, because resetSteer does nothing
                        // while paused.
                        inMenu = false;
                        resetSteer();
                        RaceMIDlet.getInstance().restoreState();
                        GameMain.transitionDone = false;
                        return;

                    case 4:
                        inMenu = false;
                        confirmOpen = false;
                        // Row 4 ends the race at once through finished, without the prompt.
                        finished = true;
                        RaceMIDlet.getInstance().restoreState();
                        GameMain.transitionDone = false;
                        return;

                    case 3: /* Controls screen */
                        controlsOpen = true;
                        return;

                    case 2:
                        GameMain.soundEnabled = (byte)(1 - GameMain.soundEnabled);

                        if (GameMain.soundEnabled == 1) {
                            game.playSound(3, 1);
                            game.stopSound(32767);
                        }
                        return;
                }
            }

            // -7 backs out one level at a time: the prompt first, then the controls screen, then
            // the menu itself.
            if (keyCode == -7) {
                if (confirmOpen) {
                    resetSteer();
                    confirmOpen = false;
                    RaceMIDlet.getInstance().restoreState();
                    return;
                }

                if (controlsOpen) {
                    controlsOpen = false;
                    return;
                }

                inMenu = false;
                resetSteer();
                RaceMIDlet.getInstance().restoreState();
                GameMain.transitionDone = false;
            }
        }
    }

    /**
     * Releases undo the presses' steering, handbrake and nitro. Scheme 1 drops the pedal to 0 on
     * an accelerate or brake release. The other scheme ignores accelerate releases and returns the
     * pedal to 1 when the brake is let go. Every release while racing clears reverse.
     */
    public final void onKeyReleased(int keyCode) {
        if (!inMenu) {
            if (inputMode == 1) {
                if (keyCode == -1 || keyAccelerate == keyCode) {
                    pedal = 0;
                } else if (keyCode == -2 || keyBrake == keyCode) {
                    pedal = 0;
                } else if (keyCode == -3 || keySteerLeft == keyCode || keySteerLeftAlt == keyCode || keySteerLeftAlt2 == keyCode) {
                    if (--steerValue < -1) {
                        steerValue = -1;
                    }
                } else if (keyCode == -4 || keySteerRight == keyCode || keySteerRightAlt == keyCode || keySteerRightAlt2 == keyCode) {
                    if (++steerValue > 1) {
                        steerValue = 1;
                    }
                } else if (keyCode == -5 || keyHandbrake == keyCode || keyHandbrakeAlt == keyCode) {
                    handbrake = false;
                } else if (keyCode == keyNitroOn || keyCode == keyNitroOff) {
                    nitroInput = 0;
                }
                // Any release clears reverse.
                reverse = false;
            } else {
                // In this scheme the accelerator stays engaged; releasing the brake re-engages it
                if (keyCode != -1 && keyAccelerate != keyCode) {
                    if (keyCode == -2 || keyBrake == keyCode) {
                        pedal = 1;
                    } else if (keyCode == -3 || keySteerLeft == keyCode || keySteerLeftAlt == keyCode || keySteerLeftAlt2 == keyCode) {
                        if (--steerValue < -1) {
                            steerValue = -1;
                        }
                    } else if (keyCode == -4 || keySteerRight == keyCode || keySteerRightAlt == keyCode || keySteerRightAlt2 == keyCode) {
                        if (++steerValue > 1) {
                            steerValue = 1;
                        }
                    } else if (keyCode == -5 || keyHandbrake == keyCode || keyHandbrakeAlt == keyCode) {
                        handbrake = false;
                    } else if (keyCode == keyNitroOn || keyCode == keyNitroOff) {
                        nitroInput = 0;
                    }
                }
                reverse = false;
            }

            /* -11 opens the pause menu */
            if (keyCode == -11) {
                // -11 opens the pause menu on row 4 and sets transitionDone. A second -11 release
                // while transitionDone is still true ends the race.
                inMenu = true;
                menuIndex = 4;
                resetSteer();
                RaceMIDlet.getInstance().restoreState();
                GameMain.transitionDone = true;
                return;
            }
        } else {
            /* Pause menu handling */
            if (keyCode == -11) {
                if (confirmOpen) {
                    resetSteer();
                    confirmOpen = false;
                    RaceMIDlet.getInstance().restoreState();
                    return;
                }

                if (controlsOpen) {
                    controlsOpen = false;
                    return;
                }

                // transitionDone stays true only after the -11 open above; the menu actions that
                // resume the race clear it.
                if (GameMain.transitionDone) {
                    inMenu = false;
                    confirmOpen = false;
                    finished = true;
                    menuIndex = 4;
                    resetSteer();
                    RaceMIDlet.getInstance().restoreState();
                    return;
                }

                inMenu = false;
                resetSteer();
                RaceMIDlet.getInstance().restoreState();
            }
        }
    }

    /**
     * Maps the negative codes -1 to -5 onto keypad codes: -1 to '2', -2 to '8', -3 to '4', -4 to
     * '6', -5 to '5'. Any other code comes back unchanged.
     */
    public final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            default:
                return keyCode;

            case -1:
                return 50;

            case -2:
                return 56;

            case -3:
                return 52;

            case -4:
                return 54;

            case -5:
                return 53;
        }
    }

    /**
     * The steering inputs are static and outlive a race, so a new race starts from rest.
     */
    public final void start() {
        pedal = 0;
        resetSteer();
    }

    /**
     * Returns the inputs to rest outside the pause menu. In the scheme where the pedal stays held,
     * it sets pedal back to 1. While inMenu is true it changes nothing.
     */
    public final void resetSteer() {
        if (!inMenu) {
            steerValue = 0;
            handbrake = false;
            nitroInput = 0;
            reverse = false;
            if (inputMode != 1) {
                pedal = 1;
            }
        }
    }
}
