/*
 * Collects one player's placed points into an ordered list of segments, previews them and the
 * surface they span as particles, and paints that surface into a WorldEdit edit session. Each
 * method that adds or removes points ends by calling rebuildParticles, which stops the old
 * ParticlePlayer and builds a new one from the current segments. Both the preview and paintBlocks
 * resample every segment to one shared point count. They then join the i-th points across segments
 * into rails and sample across the rails to get cross curves. paintBlocks builds spline curves
 * (CurvePath) when continuity is off and linear ones (CurvePath2) when it is on. startSegment must
 * run before the first placePoint unless the effect changes, because placePoint adds to the last
 * segment.
 */
package com.garnetor.core.brush2;

import com.garnetor.core.util.Geometry;
import com.garnetor.core.util.PlayerLookup;
import com.garnetor.core.util.curve.CurvePath;
import com.garnetor.core.util.curve.CurvePath2;
import com.garnetor.core.object.ParticlePlayer;
import com.fastasyncworldedit.core.registry.state.PropertyKey;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class SplineBrush {
      /**
       * Ordered segments, each a PointList, with index 0 the first segment placed. clear swaps in
       * a new list. Every curve-building method treats this order as the direction across the
       * surface.
       */
      private List segments = new ArrayList();
       private final UUID playerId;
       /**
        * Effect that the particles are started with. An empty value means none has been chosen
        * yet, and the next placePoint adopts its argument.
        */
       private String effectName = "";
       /**
        * Current preview, or null when no points exist. It is never updated in place:
        * rebuildParticles stops it and creates a new one.
        */
       private ParticlePlayer particles = null;

       public SplineBrush(UUID playerId) {
          this.playerId = playerId;
       }

       /**
        * Resolves the player through PlayerLookup.requirePlayer from the stored id. No player
        * reference is kept, so each call looks it up again.
        */
       public final Player getPlayer() {
          return PlayerLookup.requirePlayer(this.playerId);
       }

       /**
        * Adds point to the last segment and returns what PointList.addPoint reports. If the effect
        * differs from the stored one beyond letter case, every segment is discarded and a fresh
        * one is opened before the point is added. A difference in case alone is ignored, and the
        * stored spelling stays.
        */
       public final boolean placePoint(Vector3 point, String effect) {
          if (this.effectName.equals("")) {
             this.effectName = effect;
          } else if (!this.effectName.equalsIgnoreCase(effect)) {
             this.effectName = effect;
             // clear must come before startSegment, or the new empty segment would be thrown away
             // with the old ones.
             this.clear();
             this.startSegment();
          }

          // getLastSegment throws IndexOutOfBoundsException when no segment exists. With an
          // unchanged effect, a segment must already have been opened by startSegment.
          boolean added = this.getLastSegment().addPoint(point);
          // The preview is rebuilt even when addPoint reports false.
          this.rebuildParticles();
          return added;
       }

      /**
       * Opens an empty segment at the end, and later points go into it. The particles are not
       * rebuilt here; the next point added triggers that.
       */
      public final void startSegment() {
          this.segments.add(new PointList());
      }

      /**
       * Calls removeLast on the final segment. If that reports success, it rebuilds the preview
       * and returns true. It returns false when there are no segments or removeLast fails.
       */
      public final boolean completeSegment() {
          if (this.segments.size() > 0) {
              if(((PointList)this.segments.get(this.segments.size() -1)).removeLast()) {
             // A segment left empty is dropped only while other segments remain. This leaves a
             // segment in place for getLastSegment and placePoint after this call.
             if (this.segments.size() != 1 && ((PointList)this.segments.get(this.segments.size() - 1)).size() == 0) {
                this.segments.remove(this.segments.size() - 1);
             }

             this.rebuildParticles();
             return true;
          }
              else return false;
          }
          return false;
       }

       /**
        * Finds the stored point closest to rayIntersectionPoint across all segments and removes
        * it. If that point's segment holds only that one point, the whole segment is removed.
        * Returns true whenever any segment exists, even if none holds a point and nothing was
        * removed.
        */
       public final boolean removeNearestPoint(Vector3 rayIntersectionPoint) {
          if (this.segments.isEmpty()) {
             return false;
          } else {
             // Starting at Double.MAX_VALUE means any finite distance is accepted on the first
             // comparison.
             double shortestDistance = Double.MAX_VALUE;
             int segmentIndex = -1;
             int pointIndex = -1;

             for(int x = 0; x < this.segments.size(); ++x) {
                PointList list = (PointList)this.segments.get(x);

                for(int y = 0; y < list.size(); ++y) {
                   Vector3 v = (Vector3)list.getPoints().get(y);
                   double distance;
                   // Using <= lets a later point win a tie. Of two equally near points, the one in
                   // the later segment, or later in the same segment, is chosen.
                   if ((distance = v.distance(rayIntersectionPoint)) <= shortestDistance) {
                      shortestDistance = distance;
                      segmentIndex = x;
                      pointIndex = y;
                   }
                }
             }

             // Both indices stay -1 only when every segment is empty, in which case nothing is
             // removed or rebuilt.
             if (segmentIndex != -1 && pointIndex != -1) {
                PointList list = (PointList)this.segments.get(segmentIndex);
                // A segment with one point is removed entirely rather than left empty.
                if (list.size() == 1) {
                   this.segments.remove(segmentIndex);
                } else {
                   list.removeAt(pointIndex + 1);
                }

                this.rebuildParticles();
             }

             return true;
          }
       }

       /**
        * Throws IndexOutOfBoundsException when segments is empty, as it is right after clear().
        */
       public final PointList getLastSegment() {
          return (PointList)this.segments.get(this.segments.size() - 1);
       }

       public final int getSegmentCount() {
          return this.segments.size();
       }

       /**
        * Largest point count among the segments, or 0 when there are none. Preview and paint code
        * resample every segment to this count, raised to 2 when it is 1.
        */
       private int maxPointCount() {
          int best = 0;

          PointList l;
          // The update clause runs after each body, so best folds over every segment. Sizes 3, 5,
          // 2 give best 3, then 5, then 5.
          for(Iterator iterator = this.segments.iterator(); iterator.hasNext(); best = Math.max(best, l.size())) {
             l = (PointList)iterator.next();
          }

          return best;
       }

       /**
        * Drops every segment and leaves none. rebuildParticles then only stops and nulls the
        * preview, because maxPointCount is 0. Callers must open a segment before adding points
        * again.
        */
       public final void clear() {
          this.segments = new ArrayList();
          this.rebuildParticles();
       }

       /**
        * Rebuilds the preview from scratch. It stops any running player and, when points exist,
        * creates a new ParticlePlayer and adds every raw point. It then adds sampled locations of
        * the rails and cross curves, or of one curve for a single segment, and finally starts the
        * player with effectName.
        */
       private void rebuildParticles() {
          if (this.particles != null) {
             // The old player is stopped first so two previews never run for the same brush.
             this.particles.stop();
          }

          // Building is skipped when the first segment is empty, even if later ones hold points.
          // The else branch then leaves particles null.
          if (this.maxPointCount() > 0 && ((PointList)this.segments.get(0)).size() > 0) {
             this.particles = new ParticlePlayer(this.playerId);
             Iterator segmentIterator = this.segments.iterator();

             PointList l;
             while(segmentIterator.hasNext()) {
                l = (PointList)segmentIterator.next();
                // The raw placed points are shown alongside the sampled curve locations.
                this.particles.addPoints(l.getPoints());
             }

             ArrayList curves;
             LinkedList points;
             if (this.getSegmentCount() > 1) {
                List curvesA = new ArrayList();
                // Each segment is resampled to the largest count, with at least 2, so every
                // segment offers a point at each index i. For counts 3, 5, 2, every segment
                // becomes 5 points.
                int dim = this.maxPointCount();
                if (dim == 1) {
                   dim = 2;
                }

                segmentIterator = this.segments.iterator();

                while(segmentIterator.hasNext()) {
                   l = (PointList)segmentIterator.next();
                   List points1 = Geometry.resample(new ArrayList(l.getPoints()), dim, true);
                   curvesA.add(new PointList(points1));
                }

                curves = new ArrayList();

                // Rail i links the i-th point of every segment in segment order. With 3 segments
                // each rail has 3 control points, so toCurve never receives fewer than 2 here.
                for(int i = 0; i < dim; ++i) {
                   points = new LinkedList();
                   Iterator resampledIterator = curvesA.iterator();

                   while(resampledIterator.hasNext()) {
                      PointList r = (PointList)resampledIterator.next();
                      points.add(r.getPoints().get(i));
                   }

                   curves.add(toCurve(points));
                }

                Iterator curveIterator = curves.iterator();

                while(curveIterator.hasNext()) {
                   CurvePath rx = (CurvePath)curveIterator.next();
                   this.addCurveLocations(rx);
                }

                // dim is reused as the number of cross-curve steps, two per gap between segments.
                // With 3 segments it is 4, and steps 0 to 4 sample each rail at 0, 0.5, 1, 1.5 and
                // 2. That gives a cross curve at each segment and one midway between each pair.
                dim = this.getSegmentCount() * 2 - 2;

                for(int step = 0; step <= dim; ++step) {
                   points = new LinkedList();
                   Iterator crossIterator = curves.iterator();

                   while(crossIterator.hasNext()) {
                      CurvePath cx = (CurvePath)crossIterator.next();
                      // Every rail is sampled at the same parameter, so the points collected form
                      // one curve across all rails.
                      points.add(locationToVector(cx.getPoint(((double)step / (double)dim * (double)(this.getSegmentCount() - 1)))));
                   }

                   this.addCurveLocations(toCurve(points));
                }
             } else if (this.maxPointCount() > 1) {
                this.addCurveLocations(toCurve(new LinkedList(((PointList)this.segments.get(0)).getPoints())));
             }

             // Started only after all locations have been added, using the effect chosen through
             // placePoint.
             this.particles.start(this.effectName);
          } else {
             this.particles = null;
          }

       }

       /**
        * Paints the surface spanned by the segments into editSession. Rails link matching points
        * across segments, caps frame its edges, and ribs cross the rails at resolution + 1 evenly
        * spaced parameters. Each sampled point sets one block, or with sinking a whole column down
        * to terrain. Slab patterns are first gathered per block as halves and written at the end.
        * Nothing is painted with fewer than two segments.
        */
       public final void paintBlocks(EditSession editSession, Pattern pattern, int resolution, boolean continuity, boolean caps, boolean forms, boolean sinking) {
          int slab = 0;
          // These three states are only ever written through halfTypes. halfTypes fills only when
          // slab is 1, and that case first replaces all three with states of the pattern's own
          // slab type.
          BlockStateHolder lowerHalf = new BaseBlock(44, 0);
          BlockStateHolder upperHalf = new BaseBlock(44, 8);
          BlockStateHolder fullBlock = new BaseBlock(43, 0);
          // Maps each block position to the CapMode gathered for it, so that halves from different
          // curves can merge before anything is written.
          HashMap halfTypes = new HashMap();
          // Slab patterns are placed as half blocks chosen by the fractional height of each point.
          if (pattern instanceof BlockStateHolder) {
             BlockStateHolder type = (BlockStateHolder)pattern;
             BlockType blockType = type.getBlockType();
             // Any block type whose name contains slab switches placement to half blocks. Its
             // bottom, top and double states become the three states written.
             if (blockType.toString().toLowerCase().contains("slab")) {
                lowerHalf = type.with(PropertyKey.TYPE, "bottom");
                upperHalf = type.with(PropertyKey.TYPE, "top");
                fullBlock = type.with(PropertyKey.TYPE, "double");
                slab = 1;
             }
          }

          // With one segment or none, neither this branch nor the continuity branch paints
          // anything.
          if (!continuity) {
             if (this.getSegmentCount() > 1) {
                List resampled = new ArrayList();
                int dim = this.maxPointCount();
                if (dim == 1) {
                   dim = 2;
                }

                // With forms and more than two segments, the segments wrap into a loop. The last
                // segment goes first and the first two are appended, so 3 segments give rows last,
                // 0, 1, 2, 0, 1.
                if (forms && this.getSegmentCount() > 2) {
                   resampled.add(new PointList(Geometry.resample(new ArrayList(this.getLastSegment().getPoints()), dim, true)));
                }

                Iterator segmentIterator = this.segments.iterator();

                while(segmentIterator.hasNext()) {
                   PointList segment = (PointList)segmentIterator.next();
                   resampled.add(new PointList(Geometry.resample(new ArrayList(segment.getPoints()), dim, true)));
                }

                if (forms && this.getSegmentCount() > 2) {
                   resampled.add(new PointList(Geometry.resample(new ArrayList(((PointList)this.segments.get(0)).getPoints()), dim, true)));
                   resampled.add(new PointList(Geometry.resample(new ArrayList(((PointList)this.segments.get(1)).getPoints()), dim, true)));
                }

                List resolvedCurves = new ArrayList();
                // Double.MIN_VALUE is the smallest positive double, not the most negative one, so
                // any rail with positive length replaces it.
                double longest = Double.MIN_VALUE;

                for(int curveIndex = 0; curveIndex < dim; ++curveIndex) {
                   LinkedList points = new LinkedList();
                   Iterator resampledIterator = resampled.iterator();

                   while(resampledIterator.hasNext()) {
                      PointList r = (PointList)resampledIterator.next();
                      points.add(r.getPoints().get(curveIndex));
                   }

                   // Each rail has one control point per row of resampled, so there are always at
                   // least two.
                   CurvePath curve = toCurve(points);
                   if (curve.getLength() > longest) {
                      longest = curve.getLength();
                   }

                   resolvedCurves.add(curve);
                }

                // A negative resolution asks for one derived from the longest rail. Length 10.3
                // gives (int)(51.5 + 1) = 52 rib steps.
                boolean autoResolution = resolution < 0;
                if (autoResolution) {
                   resolution = (int)(longest * 5.0D + 1.0D);
                }

                // Caps are the first and last rails plus two more curves. One runs through every
                // rail's start; the other runs through every rail's value at segmentCount - 1.
                if (caps) {
                   List capCurves = new ArrayList();
                   capCurves.add(resolvedCurves.get(0));
                   capCurves.add(resolvedCurves.get(resolvedCurves.size() - 1));
                   LinkedList startPoints = new LinkedList();
                   Iterator curveIterator = resolvedCurves.iterator();

                   while(curveIterator.hasNext()) {
                      CurvePath c1 = (CurvePath)curveIterator.next();
                      startPoints.add(locationToVector(c1.getPoint(0.0D)));
                   }

                   capCurves.add(toCurve(startPoints));
                   LinkedList endPoints = new LinkedList();
                   curveIterator = resolvedCurves.iterator();

                   while(curveIterator.hasNext()) {
                      CurvePath c1 = (CurvePath)curveIterator.next();
                      endPoints.add(locationToVector(c1.getPoint((double)(this.getSegmentCount() - 1))));
                   }

                   capCurves.add(toCurve(endPoints));
                   Iterator capIterator = capCurves.iterator();

                   while(capIterator.hasNext()) {
                      CurvePath cap = (CurvePath)capIterator.next();
                      // Samples are three per unit of length plus one, so a cap of length 4 gets
                      // 13. i stops one short of samples, so the parameter never reaches
                      // getMaxParameter.
                      int samples = (int)(cap.getLength() * 3.0D + 1.0D);

                      for(int i = 0; i < samples; ++i) {
                         Vector3 point = locationToVector(cap.getPoint((double)i / (double)samples * cap.getMaxParameter()));
                         if (slab == 0) {
                            editSession.setBlock(point.toBlockPoint(), pattern);
                            if (sinking) {
                               Vector3 below = point.add(0.0D, -1.0D, 0.0D);
                               // Highest terrain in this column, searched from the session's
                               // minimum y up to one below the point. Filling continues while the
                               // next y is above it. From y 70.4 over terrain at 65, blocks 69
                               // down to 65 are set, since 65.4 still exceeds 65.
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  editSession.setBlock(below.toBlockPoint(), pattern);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         } else {
                            boolean upper;
                            // Java's % keeps the sign of the dividend, so negative heights need
                            // their own test. y -3.3 gives -0.3, the upper half of block -4, and y
                            // -3.7 gives -0.7, the lower half. For positive heights, 5.5 gives
                            // 0.5, the upper half.
                            if (point.y() < 0.0D) {
                               upper = point.y() % 1.0D > -0.5D;
                            } else {
                               upper = point.y() % 1.0D >= 0.5D;
                            }

                            if (upper) {
                               Vector3 top = Vector3.at(point.x(), point.y(), point.z());
                               // A half already recorded at this block becomes FULL only when it
                               // is the opposite half. The same half, or FULL, stays unchanged.
                               if (halfTypes.containsKey(top.toBlockPoint())) {
                                  if (((CapMode)halfTypes.get(top.toBlockPoint())).equals(CapMode.BOTTOM)) {
                                     halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                                  }
                               } else {
                                  halfTypes.put(top.toBlockPoint(), CapMode.TOP);
                               }

                               if (sinking) {
                                  // Sinking forces this block itself to FULL, unlike the
                                  // lower-half case, and every block filled below it is FULL too.
                                  halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                                  Vector3 below = top.add(0.0D, -1.0D, 0.0D);
                                  int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                                  while(below.y() > (double)hTerrain) {
                                     halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                     below = below.add(0.0D, -1.0D, 0.0D);
                                  }
                               }
                            } else {
                               Vector3 bottom = Vector3.at(point.x(), point.y(), point.z());
                               if (halfTypes.containsKey(bottom.toBlockPoint())) {
                                  if (((CapMode)halfTypes.get(bottom.toBlockPoint())).equals(CapMode.TOP)) {
                                     halfTypes.put(bottom.toBlockPoint(), CapMode.FULL);
                                  }
                               } else {
                                  halfTypes.put(bottom.toBlockPoint(), CapMode.BOTTOM);
                               }

                               // Only the blocks below become FULL here. The point's own block
                               // keeps the half recorded above.
                               if (sinking) {
                                  Vector3 below = bottom.add(0.0D, -1.0D, 0.0D);
                                  int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                                  while(below.y() > (double)hTerrain) {
                                     halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                     below = below.add(0.0D, -1.0D, 0.0D);
                                  }
                               }
                            }
                         }
                      }
                   }
                }

                // Ribs are skipped only when resolution was derived automatically and caps are on,
                // in which case only the caps are painted.
                if (!autoResolution || !caps) {
                   for(int step = 0; step <= resolution; ++step) {
                      LinkedList points = new LinkedList();
                      Iterator curveIterator = resolvedCurves.iterator();

                      while(curveIterator.hasNext()) {
                         CurvePath cx = (CurvePath)curveIterator.next();
                         if (forms && this.getSegmentCount() > 2) {
                            // With forms, the rails begin with the padding copy of the last
                            // segment. Parameters therefore run from 1 to segmentCount + 1, which
                            // in row-index terms spans the first segment through its appended
                            // copy. With 3 segments, that is rows 1 to 4.
                            points.add(locationToVector(cx.getPoint((double)step / (double)resolution * (double)this.getSegmentCount() + 1.0D)));
                         } else {
                            // Without forms, parameters run from 0 to segmentCount - 1, first
                            // segment to last. With 3 segments and resolution 4, they are 0, 0.5,
                            // 1, 1.5 and 2.
                            points.add(locationToVector(cx.getPoint((double)step / (double)resolution * (double)(this.getSegmentCount() - 1))));
                         }
                      }

                      // Each rib crosses all rails at one parameter and is sampled and placed
                      // exactly as the caps are.
                      CurvePath rib = toCurve(points);
                      rib.update();
                      // The same density as the caps: three samples per unit of rib length plus
                      // one.
                      int samples = (int)(rib.getLength() * 3.0D + 1.0D);

                      for(int i = 0; i < samples; ++i) {
                         Vector3 point = locationToVector(rib.getPoint((double)i / (double)samples * rib.getMaxParameter()));
                         if (slab == 0) {
                            editSession.setBlock(point.toBlockPoint(), pattern);
                            if (sinking) {
                               Vector3 below = point.add(0.0D, -1.0D, 0.0D);
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  editSession.setBlock(below.toBlockPoint(), pattern);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         } else {
                            boolean upper;
                            if (point.y() < 0.0D) {
                               upper = point.y() % 1.0D > -0.5D;
                            } else {
                               upper = point.y() % 1.0D >= 0.5D;
                            }

                            if (upper) {
                               Vector3 top = Vector3.at(point.x(), point.y(), point.z());
                               if (halfTypes.containsKey(top.toBlockPoint())) {
                                  if (((CapMode)halfTypes.get(top.toBlockPoint())).equals(CapMode.BOTTOM)) {
                                     halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                                  }
                               } else {
                                  halfTypes.put(top.toBlockPoint(), CapMode.TOP);
                               }

                               if (sinking) {
                                  halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                                  Vector3 below = top.add(0.0D, -1.0D, 0.0D);
                                  int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                                  while(below.y() > (double)hTerrain) {
                                     halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                     below = below.add(0.0D, -1.0D, 0.0D);
                                  }
                               }
                            } else {
                               Vector3 bottom = Vector3.at(point.x(), point.y(), point.z());
                               if (halfTypes.containsKey(bottom.toBlockPoint())) {
                                  if (((CapMode)halfTypes.get(bottom.toBlockPoint())).equals(CapMode.TOP)) {
                                     halfTypes.put(bottom.toBlockPoint(), CapMode.FULL);
                                  }
                               } else {
                                  halfTypes.put(bottom.toBlockPoint(), CapMode.BOTTOM);
                               }

                               if (sinking) {
                                  Vector3 below = bottom.add(0.0D, -1.0D, 0.0D);
                                  int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                                  while(below.y() > (double)hTerrain) {
                                     halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                     below = below.add(0.0D, -1.0D, 0.0D);
                                  }
                               }
                            }
                         }
                      }
                   }
                }

                // Collected slab halves are written once all curves have been sampled.
                for (BlockVector3 position : (Set<BlockVector3>)halfTypes.keySet()) {
                   // For a non-slab pattern, halfTypes is empty and this loop writes nothing.
                   CapMode mode = (CapMode)halfTypes.get(position);
                   // Each block is written once, with the merged state: FULL as the double slab,
                   // TOP as the upper half, and anything else as the lower half.
                   if (mode.equals(CapMode.FULL)) {
                      editSession.setBlock(position, fullBlock);
                   } else if (mode.equals(CapMode.TOP)) {
                      editSession.setBlock(position, upperHalf);
                   } else {
                      editSession.setBlock(position, lowerHalf);
                   }
                }

                return;
             }
          } else if (this.getSegmentCount() > 1) {
             // This continuity branch resamples with false instead of true and builds linear
             // CurvePath2 rails through toLinearCurve.
             List resampled = new ArrayList();
             // As in the preview, a largest count of 1 is raised to 2 so each rail index exists in
             // every resampled segment.
             int dim = this.maxPointCount();
             if (dim == 1) {
                dim = 2;
             }

             Iterator segmentIterator = this.segments.iterator();

             while(segmentIterator.hasNext()) {
                PointList segment = (PointList)segmentIterator.next();
                resampled.add(new PointList(Geometry.resample(new ArrayList(segment.getPoints()), dim, false)));
             }

             // With forms and more than two segments, only a copy of the first segment is
             // appended, so the rails return to where they began. 3 segments give rows 0, 1, 2, 0.
             if (forms && this.getSegmentCount() > 2) {
                resampled.add(new PointList(Geometry.resample(new ArrayList(((PointList)this.segments.get(0)).getPoints()), dim, false)));
             }

             List resolvedCurves = new ArrayList();
             double longest = Double.MIN_VALUE;

             for(int curveIndex = 0; curveIndex < dim; ++curveIndex) {
                LinkedList points = new LinkedList();
                Iterator resampledIterator = resampled.iterator();

                while(resampledIterator.hasNext()) {
                   PointList r = (PointList)resampledIterator.next();
                   points.add(r.getPoints().get(curveIndex));
                }

                // toLinearCurve receives at least two points here, one per row, because at least
                // two segments exist.
                CurvePath2 curve = toLinearCurve(points);
                if (curve.getLength() > longest) {
                   longest = curve.getLength();
                }

                resolvedCurves.add(curve);
             }

             // Same automatic rule as the spline branch: five rib steps per unit of the longest
             // rail, plus one, truncated.
             boolean autoResolution = resolution < 0;
             if (autoResolution) {
                resolution = (int)(longest * 5.0D + 1.0D);
             }

             // Caps are the first and last rails plus linear curves through every rail's start and
             // through its value at segmentCount - 1.
             if (caps) {
                List capCurves = new ArrayList();
                capCurves.add(resolvedCurves.get(0));
                capCurves.add(resolvedCurves.get(resolvedCurves.size() - 1));
                LinkedList startPoints = new LinkedList();
                Iterator curveIterator = resolvedCurves.iterator();

                while(curveIterator.hasNext()) {
                   CurvePath2 c1 = (CurvePath2)curveIterator.next();
                   startPoints.add(locationToVector(c1.getPoint(0.0D)));
                }

                capCurves.add(toLinearCurve(startPoints));
                LinkedList endPoints = new LinkedList();
                curveIterator = resolvedCurves.iterator();

                while(curveIterator.hasNext()) {
                   CurvePath2 c1 = (CurvePath2)curveIterator.next();
                   endPoints.add(locationToVector(c1.getPoint((double)(this.getSegmentCount() - 1))));
                }

                capCurves.add(toLinearCurve(endPoints));
                Iterator capIterator = capCurves.iterator();

                while(capIterator.hasNext()) {
                   CurvePath2 cap = (CurvePath2)capIterator.next();
                   // Three samples per unit of length plus one, with the last sample falling just
                   // short of the cap's end parameter.
                   int samples = (int)(cap.getLength() * 3.0D + 1.0D);

                   for(int i = 0; i < samples; ++i) {
                      Vector3 point = locationToVector(cap.getPoint((double)i / (double)samples * cap.getMaxParameter()));
                      if (slab == 0) {
                         editSession.setBlock(point.toBlockPoint(), pattern);
                         if (sinking) {
                            Vector3 below = point.add(0.0D, -1.0D, 0.0D);
                            int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                            while(below.y() > (double)hTerrain) {
                               editSession.setBlock(below.toBlockPoint(), pattern);
                               below = below.add(0.0D, -1.0D, 0.0D);
                            }
                         }
                      } else {
                         boolean upper;
                         // The sign-aware half test is the same as in the spline branch: -3.3
                         // counts as upper and -3.7 as lower.
                         if (point.y() < 0.0D) {
                            upper = point.y() % 1.0D > -0.5D;
                         } else {
                            upper = point.y() % 1.0D >= 0.5D;
                         }

                         if (upper) {
                            Vector3 top = Vector3.at(point.x(), point.y(), point.z());
                            if (halfTypes.containsKey(top.toBlockPoint())) {
                               if (((CapMode)halfTypes.get(top.toBlockPoint())).equals(CapMode.BOTTOM)) {
                                  halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                               }
                            } else {
                               halfTypes.put(top.toBlockPoint(), CapMode.TOP);
                            }

                            // As in the spline branch, sinking makes an upper half FULL and fills
                            // the column below with FULL down to terrain.
                            if (sinking) {
                               halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                               Vector3 below = top.add(0.0D, -1.0D, 0.0D);
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         } else {
                            Vector3 bottom = Vector3.at(point.x(), point.y(), point.z());
                            if (halfTypes.containsKey(bottom.toBlockPoint())) {
                               if (((CapMode)halfTypes.get(bottom.toBlockPoint())).equals(CapMode.TOP)) {
                                  halfTypes.put(bottom.toBlockPoint(), CapMode.FULL);
                               }
                            } else {
                               halfTypes.put(bottom.toBlockPoint(), CapMode.BOTTOM);
                            }

                            if (sinking) {
                               Vector3 below = bottom.add(0.0D, -1.0D, 0.0D);
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         }
                      }
                   }
                }
             }

             // Again, ribs are skipped only when both automatic resolution and caps are in effect.
             if (!autoResolution || !caps) {
                for(int step = 0; step <= resolution; ++step) {
                   LinkedList points = new LinkedList();
                   Iterator curveIterator = resolvedCurves.iterator();

                   while(curveIterator.hasNext()) {
                      CurvePath2 cx = (CurvePath2)curveIterator.next();
                      if (forms && this.getSegmentCount() > 2) {
                         // With forms, parameters run from 0 to segmentCount, so in row-index
                         // terms the final rib lies on the appended copy of the first segment.
                         // With 3 segments and resolution 6, they are 0, 0.5, 1, and so on up to
                         // 3.
                         points.add(locationToVector(cx.getPoint((double)step / (double)resolution * (double)this.getSegmentCount())));
                      } else {
                         // Without forms the ribs span row 0 to row segmentCount - 1, so for two
                         // segments and resolution 4 they fall at 0, 0.25, 0.5, 0.75 and 1.
                         points.add(locationToVector(cx.getPoint((double)step / (double)resolution * (double)(this.getSegmentCount() - 1))));
                      }
                   }

                   CurvePath2 rib = toLinearCurve(points);
                   // Rib density matches the caps, at three samples per unit of rib length plus
                   // one.
                   int samples = (int)(rib.getLength() * 3.0D + 1.0D);

                   for(int i = 0; i < samples; ++i) {
                      Vector3 point = locationToVector(rib.getPoint((double)i / (double)samples * rib.getMaxParameter()));
                      if (slab == 0) {
                         editSession.setBlock(point.toBlockPoint(), pattern);
                         if (sinking) {
                            Vector3 below = point.add(0.0D, -1.0D, 0.0D);
                            int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                            while(below.y() > (double)hTerrain) {
                               editSession.setBlock(below.toBlockPoint(), pattern);
                               below = below.add(0.0D, -1.0D, 0.0D);
                            }
                         }
                      } else {
                         boolean upper;
                         if (point.y() < 0.0D) {
                            upper = point.y() % 1.0D > -0.5D;
                         } else {
                            upper = point.y() % 1.0D >= 0.5D;
                         }

                         if (upper) {
                            Vector3 top = Vector3.at(point.x(), point.y(), point.z());
                            if (halfTypes.containsKey(top.toBlockPoint())) {
                               if (((CapMode)halfTypes.get(top.toBlockPoint())).equals(CapMode.BOTTOM)) {
                                  halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                               }
                            } else {
                               halfTypes.put(top.toBlockPoint(), CapMode.TOP);
                            }

                            if (sinking) {
                               halfTypes.put(top.toBlockPoint(), CapMode.FULL);
                               Vector3 below = top.add(0.0D, -1.0D, 0.0D);
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         } else {
                            Vector3 bottom = Vector3.at(point.x(), point.y(), point.z());
                            if (halfTypes.containsKey(bottom.toBlockPoint())) {
                               if (((CapMode)halfTypes.get(bottom.toBlockPoint())).equals(CapMode.TOP)) {
                                  halfTypes.put(bottom.toBlockPoint(), CapMode.FULL);
                               }
                            } else {
                               halfTypes.put(bottom.toBlockPoint(), CapMode.BOTTOM);
                            }

                            if (sinking) {
                               Vector3 below = bottom.add(0.0D, -1.0D, 0.0D);
                               int hTerrain = editSession.getHighestTerrainBlock(point.getBlockX(), point.getBlockZ(), editSession.getMinY(), point.getBlockY() - 1);

                               while(below.y() > (double)hTerrain) {
                                  halfTypes.put(below.toBlockPoint(), CapMode.FULL);
                                  below = below.add(0.0D, -1.0D, 0.0D);
                               }
                            }
                         }
                      }
                   }
                }
             }

             // Collected slab halves are written once all curves have been sampled.
             for (BlockVector3 position : (Set<BlockVector3>)halfTypes.keySet()) {
                // As in the spline branch, merged halves are written once per block after every
                // cap and rib has been sampled.
                CapMode mode = (CapMode)halfTypes.get(position);
                if (mode.equals(CapMode.FULL)) {
                   editSession.setBlock(position, fullBlock);
                } else if (mode.equals(CapMode.TOP)) {
                   editSession.setBlock(position, upperHalf);
                } else {
                   editSession.setBlock(position, lowerHalf);
                }
             }
          }

       }

       /**
        * Samples a curve into particle locations at about 0.8 per unit of length, plus one. Length
        * 10 gives (int)8 + 1 = 9 points, at 0, 1/9, and so on up to 8/9 of getMaxParameter.
        * particles must be non-null; only rebuildParticles calls this, after creating the player.
        */
       private void addCurveLocations(CurvePath curve) {
          int resolution = (int)(curve.getLength() * 0.8D) + 1;
          List points = new ArrayList();

          for(int x = 0; x < resolution; ++x) {
             points.add(locationToVector(curve.getPoint(((double)x / (double)resolution * curve.getMaxParameter()))));
          }

          this.particles.addLocations(points);
       }

       /**
        * Converts vectors into Bukkit Locations in the server's first world, whatever world the
        * player is in, and wraps them in a spline CurvePath. Returns null for fewer than two
        * points. Every caller in this class passes at least two.
        */
       private static CurvePath toCurve(List points) {
          if (points.size() < 2) {
             return null;
          } else {
             LinkedList locations = new LinkedList();
             Iterator iterator = points.iterator();

             while(iterator.hasNext()) {
                Vector3 v = (Vector3)iterator.next();
                locations.add(new Location((World)Bukkit.getWorlds().get(0), v.x(), v.y(), v.z()));
             }

             return new CurvePath(locations);
          }
       }

    /**
     * Same conversion as toCurve, but wraps the locations in a CurvePath2 for the continuity
     * branch of paintBlocks. Returns null for fewer than two points.
     */
    private static CurvePath2 toLinearCurve(List points) {
        if (points.size() < 2) {
            return null;
        } else {
            LinkedList locations = new LinkedList();
            Iterator iterator = points.iterator();

            while(iterator.hasNext()) {
              Vector3 v =(Vector3)iterator.next();
                locations.add(new Location((World)Bukkit.getWorlds().get(0), v.x(), v.y(), v.z()));
            }

            return new CurvePath2(locations);
        }
    }

       /**
        * Keeps only the coordinates; world, yaw and pitch are dropped.
        */
       private static Vector3 locationToVector(Location location) {
          return Vector3.at(location.getX(), location.getY(), location.getZ());
       }
    }
