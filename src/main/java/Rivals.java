/** The rival cars of a race and the traffic on the road. */
final class Rivals {
    static String[] names = {"Marco", "Yuki", "Sven", "Lena", "Diego", "Ivan", "Chloe"};

    TrackCache[] cars;
    TrackCache[] traffic;
    private Road road;
    private Player player;
    private CarView carView;

    /** Puts count rivals in a grid ahead of the player and trafficCount slow cars further on;
     *  unless sameWay, every second traffic car comes the other way. */
    Rivals(Road road, Player player, Track track, CarView carView, boolean showHud, int count, int trafficCount, boolean sameWay) {
        this.road = road;
        this.player = player;
        this.carView = carView;
        TrackCache.cachedTrack = track;
        TrackCache.cachedRoads = road;
        TrackCache.segmentsPerLap = road.segmentCount;
        TrackCache.laps = RaceScene.lapsTotal;
        TrackCache.pace = 0;
        notePlayer();
        int start = TrackCache.playerAt;
        cars = new TrackCache[count];
        for (int i = 0; i < count; i++) {
            TrackCache car = cars[i] = new TrackCache(player, names[i % names.length]);
            car.level = (count - 1 - i) * (TrackCache.gearLimit + 1) / count;
            // Two abreast, a row every 700 units, the first row 700 ahead of the player.
            int d = start + (count - i + 1) / 2 * 700;
            car.respawn((i & 1) == 0 ? -Road.HALF_WIDTH / 3 : Road.HALF_WIDTH / 3, d / Road.SEGMENT_LENGTH,
                    d % Road.SEGMENT_LENGTH * 256 / Road.SEGMENT_LENGTH, 80, 0, 22);
        }
        traffic = new TrackCache[trafficCount];
        for (int i = 0; i < trafficCount; i++) {
            TrackCache car = traffic[i] = new TrackCache(player, "");
            car.traffic = true;
            car.oncoming = !sameWay && (i & 1) == 1;
            ahead(car, 6 + 5 * i);
        }
    }

    /** Puts a traffic car segs segments ahead of the player in a lane. */
    private void ahead(TrackCache car, int segs) {
        int side = car.oncoming ? -Road.HALF_WIDTH / 2 : (segs & 1) == 0 ? Road.HALF_WIDTH / 2 : -Road.HALF_WIDTH / 4;
        car.respawn(side, (player.segment + segs) % road.segmentCount, 128, 40, TrackCache.baseSpeed / 3, 10);
    }

    /** Notes where the player is along the race and across the road. */
    private void notePlayer() {
        int at = road.locate(player.location.x, player.location.z, player.segment);
        TrackCache.playerAt = (player.progressSegment + player.lap * road.segmentCount) * Road.SEGMENT_LENGTH + (at & 0xFF) * Road.SEGMENT_LENGTH / 256;
        TrackCache.playerSide = road.lateral(player.location.x, player.location.z, at >> 8, at & 0xFF);
    }

    /** Runs the traffic and keeps the rivals in race order. */
    void update() {
        int n = road.segmentCount;
        notePlayer();
        for (int i = 0; i < traffic.length; i++) {
            TrackCache car = traffic[i];
            car.think(false);
            car.advance();
            car.place();
            // Traffic left behind comes back further up the road.
            int gap = ((car.segment - player.segment) % n + n + n / 2) % n - n / 2;
            if (gap < -2 || gap > 30) {
                ahead(car, 10 + 4 * i);
            }
        }
        // Finished cars first by time, then the others by distance: array order is race order.
        for (int i = 1; i < cars.length; i++) {
            TrackCache car = cars[i];
            int j = i;
            while (j > 0 && before(car, cars[j - 1])) {
                cars[j] = cars[j - 1];
                j--;
            }
            cars[j] = car;
        }
    }

    private static boolean before(TrackCache a, TrackCache b) {
        boolean fa = a.lap >= TrackCache.laps, fb = b.lap >= TrackCache.laps;
        if (fa && fb) {
            return a.finishTime < b.finishTime;
        }
        return fa || !fb && a.at() > b.at();
    }

    /** Draws every car near the player with the race's car view. */
    void render(Renderer renderer) {
        for (int k = 0; k < cars.length + traffic.length; k++) {
            TrackCache car = k < cars.length ? cars[k] : traffic[k - cars.length];
            if (car.active) {
                carView.position.set(car.position);
                carView.render(renderer, car.yaw, 0, 0);
            }
        }
    }

    void release() {
        cars = null;
        traffic = null;
        road = null;
        player = null;
        carView = null;
    }
}
