/*
 * Loads sprite resources and level maps from binary data packaged on the classpath. loadMap reads
 * /game.dat as an index of image sizes, animation groupings and sprite types, and pulls raw image
 * bytes in the same order from /images.dat; it then registers sprite types by index in the
 * SpriteRegistry singleton. loadLevel reads /map_N.dat, fills a Level grid with animation stacks
 * built from registered sprites, then sets the hero, exit points, barricades, start directions,
 * switches and per-cell animation data. loadLevel looks sprites up by type id, so loadMap must
 * have registered them first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LevelLoader extends MapLoader {

	/**
	 * Any class works here because every resource path used starts with '/', which resolves from
	 * the classpath root.
	 */
	private final Class resourceClass;
	/**
	 * Stays empty until loadLevel reads a map header.
	 */
	private String mapname = "";
	private BoxPuzzleCanvas canvas;

	public LevelLoader(BoxPuzzleCanvas parentCanvas) {
		this.canvas = parentCanvas;
		resourceClass = new Object().getClass(); // for getting resources as stream
	}

	public String getMapName() {
		return mapname;
	}

	/**
	 * A negative map number skips loadMapInfo, so the node checks below use whatever map info is
	 * already loaded.
	 */
	public void loadMap(int map) throws Exception {
		try {
			if (map >= 0) {
				loadMapInfo(map); // load the maps internal navtable
			}

			// The two streams are read in lockstep: game.dat gives each image's byte size, and
			// images.dat holds those bytes back to back, so every image record must read or skip
			// exactly size bytes.
			InputStream imgInput = resourceClass.getResourceAsStream("/images.dat");
			DataInputStream readImagesStr = new DataInputStream(imgInput);

			InputStream mapInput = resourceClass.getResourceAsStream("/game.dat");
			DataInputStream readGameStr = new DataInputStream(mapInput);

			// status is updated before each step so the wrapped exception names the step that
			// failed.
			status = "deinit GCTS";
			SpriteRegistry.getInstance().disposeExcept(navTable);
			status = "GC()";
			// Requested before the image loop, where each decoded image first needs a byte array
			// of its full size.
			System.gc();

			status = "IMG START";
			// Each image record in game.dat is two ints, the byte size and the type that uses it.
			int nrOfImgs = readGameStr.readInt();

			int size, fromType;
			Image[] img = new Image[nrOfImgs];
			for (int i = 0; i < nrOfImgs; i++) {
				size = readGameStr.readInt();
				fromType = readGameStr.readInt();
				status = "constr img: " + i;
				// Images for types this map does not need stay null, and any animation that
				// references them is dropped later.
				if (!containsNode(fromType)) {
					img[i] = null;
					readImagesStr.skipBytes(size);
					continue;
				} else {
					// The type is already registered, so its image is not decoded again; img[i]
					// keeps its default null.
					if (SpriteRegistry.getInstance().getSprite(fromType) != null) {
						readImagesStr.skipBytes(size);
						continue;
					}

					status = "constr img2: " + i + ", SIZE=" + size
					    + ", fromType=" + fromType + ", NR=" + nrOfImgs
					    + ", MEM: " + Runtime.getRuntime().freeMemory();
					
					if (readImagesStr != null)
						status += ", stream ok";
					else
						status += ", stream NULL";

					// readFully throws EOFException if images.dat is shorter than the recorded
					// size.
					byte[] ba = new byte[size];
					readImagesStr.readFully(ba);
					status += "CI!=" + ba;
					img[i] = Image.createImage(ba, 0, ba.length);
					status += "OK";
				}
			}
			readImagesStr.close();

			ImageSequence[] anim;
			status = "ANIM START";
			// Each animation record is imgCount, speed and type, followed by imgCount indexes into
			// img.
			int nrOfAnims = readGameStr.readInt();
			anim = new ImageSequence[nrOfAnims];
			for (int i = 0; i < nrOfAnims; i++) {
				status = "constr anim:" + i;
				int imgCount = readGameStr.readInt();
				int speed = readGameStr.readInt();
				int type = readGameStr.readInt();

				Image[] imgSub = new Image[imgCount];
				boolean isIncluded = true;
				// Every index is read even after a missing frame, so game.dat stays aligned for
				// the next record.
				for (int j = 0; j < imgCount; j++) {
					if (type == 1) { // directional
						imgSub[j] = img[readGameStr.readInt()];
						if (imgSub[j] == null) {
							isIncluded = false;
						}
					} else {
						imgSub[j] = img[readGameStr.readInt()];
						if (imgSub[j] == null) {
							isIncluded = false;
						}
					}
				}
				// If any frame is null, anim[i] stays null, and so does any type other than 1 or
				// 2.
				if (isIncluded) {
					status = "constr anim2";
					if (type == 1) {
						anim[i] = new DirectionalImageSet(imgSub, speed);
					} else if (type == 2) {
						anim[i] = new ImageStrip(imgSub, speed);
					}
				}
			}

			int styleType;
			int sourceFramesIndex, height;
			int group, layer, weight;
			boolean solid, walkable;
			boolean climbable, hidden;
			boolean jumpable;

			// A type record is styleType, then 4 ints for the base fields (frames index, height,
			// collidable, solid); styles 2 and 3 add 7 more, 4+7=11 ints, which is 44 bytes to
			// skip.
			int noTypes = readGameStr.readInt();
			for (int i = 0; i < noTypes; i++) {
				status = "constr type: " + i;
				styleType = readGameStr.readInt();
				// Unlike the image loop, which checks fromType, this checks the type index itself.
				if (!containsNode(i)) {
					// it doesn't contain the type, simply skip the type data
					if (styleType == 2 || styleType == 3) {
						readGameStr.skipBytes(11 * 4);
					} else {
						readGameStr.skipBytes(4 * 4);
					}
					// In active mode each type index gets exactly one addSprite call, with null
					// for skipped types.
					if (active) {
						status = "adding type NULL";
						SpriteRegistry.getInstance().addSprite(null);
					}
					continue;
				}

				// The type is already registered, so its data is skipped and the existing sprite
				// is kept.
				if (SpriteRegistry.getInstance().getSprite(i) != null) {
					// already loaded -> skip it
					if (styleType == 2 || styleType == 3) {
						readGameStr.skipBytes(11 * 4);
					} else {
						readGameStr.skipBytes(4 * 4);
					}
					if (active) {
						status = "adding type NULL";
						SpriteRegistry.getInstance().addSprite(null);
					}
					continue;
				} else {
					status = "type needed: " + i;
				}

				sourceFramesIndex = readGameStr.readInt();
				height = readGameStr.readInt();
				boolean collidable;
				collidable = isNonZero(readGameStr.readInt());
				solid = isNonZero(readGameStr.readInt());
				// These defaults apply to style 1, whose record has no extended fields.
				walkable = false;
				climbable = false;
				jumpable = false;
				hidden = false;
				group = 0;
				layer = 0;
				weight = 0;
				if (styleType == 2 || styleType == 3) {
					walkable = isNonZero(readGameStr.readInt());
					climbable = isNonZero(readGameStr.readInt());
					group = readGameStr.readInt();
					layer = readGameStr.readInt();
					weight = readGameStr.readInt();
					jumpable = isNonZero(readGameStr.readInt());
					hidden = isNonZero(readGameStr.readInt());
				}

				// A styleType other than 1 to 3 leaves fs null, and the null is still added or
				// set.
				FrameSource fs = null;
				if (styleType == 1) {
					// The cast throws ClassCastException if the indexed animation was built as an
					// ImageStrip.
					fs = new DirectionalSprite(
					    (DirectionalImageSet) anim[sourceFramesIndex],
					    height, collidable, solid);
				} else if (styleType == 2) {
					fs = new ActorSprite((ImageStrip) anim[sourceFramesIndex],
					    height, collidable, solid, walkable, group, jumpable,
					    climbable, weight, hidden, layer);
				} else if (styleType == 3) {
					// Style 3 takes a single image from img rather than an animation.
					fs = new ActorSprite(img[sourceFramesIndex],
					    height, collidable, solid, walkable, group, jumpable,
					    climbable, weight, hidden, layer);
				}
				// Active mode appends in type order; otherwise the sprite is written at index i.
				if (active) {
					status = "adding type: " + i;
					SpriteRegistry.getInstance().addSprite(fs);
				} else {
					status = "setting type: " + i;
					SpriteRegistry.getInstance().setSprite(fs, i);
				}
			}

			// Only the local arrays are released here, before the collection request.
			anim = null;
			img = null;
			System.gc();

			readGameStr.close();

			// Clearing active sends the next load down the setSprite branch.
			active = false;

		} catch (Exception e) {
			// The original exception type is lost, but its message is kept after the status text.
			throw new Exception("ERROR S60 LOADER: " + status + " | "
			    + e.getMessage());
		}
	}

	/**
	 * Reuses the given level after resizing it, or creates a new one when l is null. The header
	 * holds the grid size, time limit, max score and a UTF map name.
	 */
	public Level loadLevel(Level l, int map, int viewportWidth,
	    int viewportHeight) throws Exception {

		try {
			InputStream mapInput = resourceClass.getResourceAsStream("/map_" + map + ".dat");
			DataInputStream mapStr = new DataInputStream(mapInput);

			// The map is square, size by size cells.
			int size = mapStr.readInt();
			int times = mapStr.readInt();
			int points = mapStr.readInt();
			mapname = mapStr.readUTF();

			if (l == null) {
				l = new Level(size, canvas, viewportWidth, viewportHeight);
			} else {
				l.setSize(size);
			}

			System.gc();
			l.setTimeLimit(times);
			l.setMaxScore(points);

			// Cells are stored x-major: for size 2 the order is (0,0), (0,1), (1,0), (1,1). Each
			// cell holds a count t, then t sprite type ids.
			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					int t = mapStr.readInt();
					int spriteTypeId;
					for (int i = 0; i < t; i++) {
						spriteTypeId = mapStr.readInt();
						FrameSource fs = SpriteRegistry.getInstance().getSprite(
						    spriteTypeId);
						Animation a = null;
						// An id whose sprite is neither kind, including an unregistered one,
						// yields a null animation, which is still pushed.
						if (fs instanceof ActorSprite) {
							a = new LoopAnimation((ActorSprite) fs);
						} else if (fs instanceof DirectionalSprite) {
							a = new DirectionalAnimation((DirectionalSprite) fs);
						}
						// A stack is created only when a cell gets its first entry, so cells with
						// t=0 get none here.
						if (l.getCell(x, y) == null) {
							l.setCell(x, y, new SpriteStack(5));
						}
						l.getCell(x, y).push(a);
						if (fs instanceof ActorSprite) {
							// Cells holding a hidden actor sprite are also registered with the
							// level.
							if (((ActorSprite) fs).isHidden()) {
								l.addHidden(l.getCell(x, y));
							}
						}

					}
				}
			}

			// determine hero:
			int hlx = mapStr.readInt();
			// The hero record is x, y and a third value that extractTop uses to pick the entry.
			int hly = mapStr.readInt();
			int hcs = mapStr.readInt();
			Animation a = extractTop(l.getCell(hlx, hly), hcs);
			// The hero must be directional, and it is the only animation activated here.
			if (!(a instanceof DirectionalAnimation)) {
				throw new Exception("can't set an non-actor component as hero");
			}
			((DirectionalAnimation) a).setActive(true);
			l.setHero((DirectionalAnimation) a, hlx, hly);

			// Exit points are a count followed by x, y, selector triples, and each must resolve to
			// a LoopAnimation.
			int eps = mapStr.readInt();
			for (int i = 0; i < eps; i++) {
				int lx = mapStr.readInt();
				int ly = mapStr.readInt();
				int cs = mapStr.readInt();
				a = extractTop(l.getCell(lx, ly), cs);
				if (!(a instanceof LoopAnimation)) {
					throw new Exception("can't set an actor as exit-point");
				}
				l.addExitPoint((LoopAnimation) a);
			}

			int bps = mapStr.readInt();
			for (int i = 0; i < bps; i++) {
				int lx = mapStr.readInt();
				int ly = mapStr.readInt();
				int cs = mapStr.readInt();
				a = extractTop(l.getCell(lx, ly), cs);
				if (!(a instanceof LoopAnimation)) {
					throw new Exception("can't set an actor as barricade-point");
				}
				l.addBarricadePoint((LoopAnimation) a);
			}

			// set start-directions
			int starts = mapStr.readInt();
			// Start directions act on the top of the stack directly, without extractTop.
			for (int i = 0; i < starts; i++) {
				int lx = mapStr.readInt();
				int ly = mapStr.readInt();
				int sd = mapStr.readInt();
				a = l.getCell(lx, ly).peekTop();
				if (!(a instanceof DirectionalAnimation)) {
					throw new Exception(
					    "can't set start direction for a non-actor component");
				}
				((DirectionalAnimation) a).setDefaultDirection(sd);
			}

			// set switchItems:
			SpriteStack dstStack;
			// Each switch record is seven ints: x, y, selector, then the alternative cell's x and
			// y, a sprite type id and a count.
			int switches = mapStr.readInt();
			for (int i = 0; i < switches; i++) {
				int lx = mapStr.readInt(); // location of the animation switch
				int ly = mapStr.readInt();
				int cs = mapStr.readInt(); // to be replaced

				dstStack = l.getCell(lx, ly);
				FrameSource fs;
				Animation swAnim = extractTop(dstStack, cs);
				if (!(swAnim instanceof LoopAnimation)) {
					throw new Exception(
					    "can't set TriggeredItem to a non-Item component");
				}
				LoopAnimation origin = (LoopAnimation) swAnim;
				int lx2 = mapStr.readInt();
				int ly2 = mapStr.readInt();
				int tt2 = mapStr.readInt();
				fs = SpriteRegistry.getInstance().getSprite(tt2);
				// The alternative item is the top of another cell, cast without a type check.
				LoopAnimation alternativeItem = (LoopAnimation) l.getCell(lx2,
				    ly2).peekTop();
				int count = mapStr.readInt();

				SwitchItem switchItem = new SwitchItem((ActorSprite) origin
				    .getSource(), (ActorSprite) fs, alternativeItem, count);
				// The stack's top entry is replaced by the SwitchItem, which wraps the original
				// sprite and the alternative sprite.
				dstStack.pop();
				dstStack.push(switchItem);

				l.addSwitch(dstStack);
			}

			// read animation data:
			int[][] b;
			// Each record is x, y, selector, x1, x2, moving flag, b1, b2 and a count sc, followed
			// by sc pairs; sc=2 reads 4 more ints.
			int adata = mapStr.readInt();
			for (int i = 0; i < adata; i++) {
				int lx = mapStr.readInt();
				int ly = mapStr.readInt();
				int cs = mapStr.readInt();
				a = extractTop(l.getCell(lx, ly), cs);

				int x1 = mapStr.readInt();
				int x2 = mapStr.readInt();
				boolean moving = isNonZero(mapStr.readInt());
				int b1 = mapStr.readInt();
				int b2 = mapStr.readInt();
				int sc = mapStr.readInt();
				b = new int[sc][2];
				for (int j = 0; j < sc; j++) {
					b[j][0] = mapStr.readInt();
					b[j][1] = mapStr.readInt();
				}
				// now push everything into the cell:
				l.setCellData(lx, ly, a, x1, x2, b, b1, b2, moving);
			}

			return l;

		} catch (Exception e) {
			// Only the map number survives; the cause and its message are dropped.
			throw new Exception("error while reading the level: " + map);
		}
	}

}
