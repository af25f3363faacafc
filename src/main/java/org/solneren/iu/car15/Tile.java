/*
 * Tiles hold an image, two flags and a list of directed paths, where each path is a chain of timed
 * segments whose position and angle are interpolated linearly over the segment's duration.
 * loadTileSet builds tiles from the "tiles.txt" resource by reading tokens one at a time, so each
 * tag applies to the tile most recently opened. At run time findPathEntry picks a path index by
 * entry point, and calculatePosition passes that index and the elapsed time to the path's
 * interpolation.
 */
package org.solneren.iu.car15;

import java.util.Vector;

import org.solneren.iu.game.ConfigTokenizer;
import org.solneren.iu.game.GameEngine;
import org.solneren.iu.game.RotatingSprite;

/**
 * At least for now, assume tiles can be defined inline
 * completely, and from a simple text file.
 * 
 * A tile consists of an image, a list of (directed)
 * paths through the tile, and an amount of time that
 * a car moving through the path takes - specified
 * by point-angle pairs and time, where we take the
 * motion to be linear between the pairs (AFAICS this
 * is a good approximation, although we might need
 * more than just two points for the zero-vector
 * derivative points)
 */
public class Tile {
	static final int UP = 0;
	static final int DOWN = 1;
	static final int LEFT = 2;
	static final int RIGHT = 3;
	static final int ENTRY = 4;
	static final int EXIT = 5;

	RotatingSprite img;
	Path[] paths = new Path[0];
	public boolean tourist = false;
	public boolean movable = true;
	
	/**
	 * Returns the index of a path entering at entry, chosen at random when several match, or -1
	 * when none match. The first pass counts matches, and the second counts down a random rank.
	 * Example: entry points [2,0,2], entry 2: count is 2; with whichPath 1, index 0 brings it to 0
	 * and index 2 brings it to -1, so 2 is returned.
	 */
	public int findPathEntry(int entry) {
		int count = 0;
		for (int n=0; n<paths.length; n++)
			if (paths[n].entryPoint == entry)
				count++;
		if (count == 0) return -1;
		// The modulo keeps the rank within 0..count-1.
		int whichPath = ((int) (Math.random() * count)) % count;
		for (int n=0; n<paths.length; n++)
			if (paths[n].entryPoint == entry && --whichPath < 0)
				return n;
		return -1;
	}
	
	/**
	 * Grows the array by one slot per call, so paths keep their definition order and existing
	 * indices stay valid.
	 */
	void addPath(Path newPath)
	{
		Path[] newpaths = new Path[paths.length + 1];
		System.arraycopy(paths, 0, newpaths, 0, paths.length);
		paths = newpaths;
		paths[paths.length - 1] = newPath;		
	}
	
	public static class Path
	{
		int entryPoint;
		int exitPoint;
		PathSegment[] segments = new PathSegment[0];
		
		/**
		 * Total duration of all segments minus time. Example: durations 1.0 and 0.5 at time 0.4
		 * give 1.1. The result goes negative once time is past the end.
		 */
		double timeTillPathExit(double time)
		{
			time = -time;
			for (int n=0; n<segments.length; n++) {
				time += segments[n].duration;
			}
			return time;
		}
		
		/**
		 * 
		 * @param pos output
		 */
		void calculateCarPos(Car.Pos pos, double time)
		{
			// Start time of segment n. The bounds are inclusive, so a time exactly on a joint uses
			// the earlier segment. A time before 0 or after the total duration matches no segment
			// and leaves pos unchanged.
			double accumulated = 0.0;
			for (int n=0; n<segments.length; n++) {
				if (time >= accumulated && time <= accumulated + segments[n].duration) {
					double segmentTime = time - accumulated;
					// Example: duration 2 and 0.5 into the segment give ratio 0.25, so x =
					// 0.75*startX + 0.25*endX.
					double ratio = segmentTime/segments[n].duration;
					pos.x = (1-ratio) * segments[n].startX + ratio * segments[n].endX;
					pos.y = (1-ratio) * segments[n].startY + ratio * segments[n].endY;
					// Angles are blended as plain numbers with no wrap-around, so the direction of
					// the turn follows the stored values.
					pos.angle = (1-ratio) * segments[n].startAngle + ratio * segments[n].endAngle;
					return;
				}
				accumulated += segments[n].duration;
			}			
		}
		
		/**
		 * route is packed in groups of seven: duration, startX, startY, endX, endY, startAngle,
		 * endAngle. Here the angles are stored as given, with no conversion from degrees.
		 */
		Path(int entry, int exit, double[] route)
		{
			entryPoint = entry;
			exitPoint = exit;
			segments = new PathSegment[route.length/7];
			for (int n=0; n<route.length; n+=7) {
				segments[n/7] = new PathSegment();
				segments[n/7].duration = route[n];
				segments[n/7].startX = route[n+1];
				segments[n/7].startY = route[n+2];
				segments[n/7].endX = route[n+3];
				segments[n/7].endY = route[n+4];
				segments[n/7].startAngle = route[n+5];
				segments[n/7].endAngle = route[n+6];
			}
		}
		
		/**
		 * Used by the loader, which sets the end points and appends segments afterwards.
		 */
		Path() {
			
		}
		
		void addSegment(PathSegment seg)
		{
			PathSegment[] newsegments = new PathSegment[segments.length + 1];
			System.arraycopy(segments, 0, newsegments, 0, segments.length);
			segments = newsegments;
			segments[segments.length - 1] = seg;
		}
	}
	
	static class PathSegment 
	{
		PathSegment() {
			
		}
		/**
		 * Angles arrive in degrees and are stored in radians, for example 90 becomes π/2.
		 */
		PathSegment(double duration, double startX, double startY,
				double endX, double endY, double startAngle, double endAngle) {
			this.duration = duration;
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.startAngle = startAngle / 180.0 * Math.PI;
			this.endAngle = endAngle / 180.0 * Math.PI;
		}
		double duration;
		double startX;
		double startY;
		double endX;
		double endY;
		double startAngle;
		double endAngle;
	}

	/**
	 * Tags other than those handled are skipped. img, unmovable, tourist and path all require an
	 * earlier tile tag, because currentTile starts out null.
	 */
	static Tile[] loadTileSet(GameEngine engine) {
		Vector tiles = new Vector();
		ConfigTokenizer in = new ConfigTokenizer(engine.loadResource("tiles.txt"));
		Tile currentTile = null;
		while (true) {
			String tag = in.next();
			if (tag == null) break;
			if (tag.equals("define")) {
				in.defineMacroExpansion(in.next(), in.next());
			} else if (tag.equals("tile")) {
				currentTile = new Tile();
				tiles.add(currentTile);
			} else if (tag.equals("img")) {
				String filename = in.next();
				// The tokenizer keeps the surrounding double quotes on quoted tokens, so they are
				// removed here.
				if (filename.charAt(0) == '"')
					filename = filename.substring(1, filename.length() - 1);
				currentTile.img = new RotatingSprite(engine.loadImage(filename),0,0);
			} else if (tag.equals("unmovable")) {
				currentTile.movable = false;
			} else if (tag.equals("tourist")) {
				currentTile.tourist = true;
			} else if (tag.equals("path")) {
				Path path = new Path();
				// The path is attached before it is parsed. After the entry and exit numbers,
				// segments of seven numbers follow until the token "end", which must be present
				// before input ends.
				currentTile.addPath(path);
				path.entryPoint = Integer.parseInt(in.next());
				path.exitPoint = Integer.parseInt(in.next());
				String s = in.next();
				while (!s.equals("end")) {
					PathSegment seg = new PathSegment(
						Double.parseDouble(s),
						Double.parseDouble(in.next()),
						Double.parseDouble(in.next()),
						Double.parseDouble(in.next()),
						Double.parseDouble(in.next()),						
						Double.parseDouble(in.next()),
						Double.parseDouble(in.next()));
					path.addSegment(seg);

					s = in.next();
				}
			}
		}
		// Tiles come out in the order their tile tags appeared.
		Tile[] tileArray = new Tile[tiles.size()];
		tiles.toArray(tileArray);
		return tileArray;
	}

	/**
	 * Each call reads and parses the file again and returns new Tile objects.
	 */
	static Tile[] getTileSet(GameEngine engine) {
		return loadTileSet(engine);
	}

	/**
	 * pathNum must be a valid index, so a -1 from findPathEntry has to be caught before this call.
	 */
	public void calculatePosition(Car.Pos pos, int pathNum, double pathtime) {
		Path path = paths[pathNum];
		path.calculateCarPos(pos, pathtime);	
	}

}
