package vector.path;

import android.util.Log;

import androidx.compose.ui.graphics.vector.PathBuilder;

import java.util.List;

/**
 * Shared sequences of path commands used when building vector images.
 */
public abstract class PathShapes {

    /**
     * Ends the current subpath at x = cls and closes it, then starts a new subpath. moveY is the x
     * and horizontal is the y of that moveTo, and a is an x offset from the new start point.
     */
    public static void closeMoveHorizontal(PathBuilder path, float cls,
          float moveY, float horizontal, float a) {
      path.horizontalLineTo(cls);
      path.close();
      // After close, the next moveTo sets the start point of a new subpath, and later relative
      // commands are measured from that point.
      path.moveTo(moveY, horizontal);
      path.horizontalLineToRelative(a);
    }

  public static void horizontalLineClose(PathBuilder path, float a, float b, float c) {
    path.horizontalLineTo(a);
    path.lineTo(b, c);
    path.close();
  }

    /**
     * The close comes before the move so the open subpath is finished before a new one starts at
     * (closeVertical, a).
     */
    public static void closeMoveVertical(PathBuilder path, float closeVertical,
          float a, float verticalY, float horizontalY) {
      path.close();
      path.moveTo(closeVertical, a);
      path.verticalLineTo(verticalY);
      path.horizontalLineTo(horizontalY);
    }

  /**
   * a and b are offsets from the current point, but dy and dx go to lineTo as the absolute x and
   * y.
   */
  public static void verticalRelativeClose(PathBuilder path, float a, float b, float dy, float dx) {
    path.verticalLineToRelative(a);
    path.horizontalLineToRelative(b);
    path.lineTo(dy, dx);
    path.close();
  }

  /**
   * Starts from an empty builder, so the result holds only these three commands. For a start of
   * (2, 3), x = 5 and dx = 4, the pen ends at (5, 7).
   */
  public static PathBuilder buildMoveHorizontalVertical(float dy, float a, float x, float dx) {
    PathBuilder builder = new PathBuilder();
    builder.moveTo(dy, a);
    builder.horizontalLineTo(x);
    builder.verticalLineToRelative(dx);
    return builder;
  }

  public static PathBuilder buildMoveRelLineVertical(float startX, float startY,
      float rx, float ry, float verticalEnd) {
    PathBuilder builder = new PathBuilder();
    builder.moveTo(startX, startY);
    builder.lineToRelative(rx, ry);
    builder.verticalLineTo(verticalEnd);
    return builder;
  }

    /**
     * Returns the node list only after the close. Any commands added to the same builder
     * afterwards come after this close.
     */
    public static List horizontalLineCloseNodes(PathBuilder path, float x,
            float endY, float startX) {
        path.horizontalLineTo(x);
        path.lineTo(endY, startX);
        path.close();
        return path.getNodes();
    }

    public static List lineVerticalRelativeClose(PathBuilder path, float a,
            float verticalTo, float b, float c) {
        path.lineTo(a, verticalTo);
        path.verticalLineToRelative(b);
        path.horizontalLineToRelative(c);
        path.close();
        return path.getNodes();
    }

  /**
   * a is the y offset paired with dx, while dy is an absolute x for horizontalLineTo.
   */
  public static void relativeLineHorizontalClose(PathBuilder path, float dx, float a, float dy) {
    path.lineToRelative(dx, a);
    path.horizontalLineTo(dy);
    path.close();
  }

    public static void verticalHorizontalClose(PathBuilder path, float a, float b,
                                        float relY, float horizontal) {
        path.verticalLineTo(a);
        path.horizontalLineToRelative(b);
        path.verticalLineToRelative(relY);
        path.horizontalLineTo(horizontal);
        path.close();
    }

    /**
     * label is the log tag. The other three strings are joined with no separator, so "a", "b" and
     * "c" log "abc", and a null part appears as "null".
     */
    public static void logWarning(String tag, String message, String detail, String label) {
        Log.w(label, tag + message + detail);
    }

    public static PathBuilder buildMoveVerticalRelLine(float startX, float startY,
                                                float vertStart, float x, float y) {
        PathBuilder builder = new PathBuilder();
        builder.moveTo(startX, startY);
        builder.verticalLineToRelative(vertStart);
        builder.lineToRelative(x, y);
        return builder;
    }

    public static List verticalHorizontalVerticalClose(PathBuilder path, float a, float b, float c) {
        path.verticalLineTo(a);
        path.horizontalLineToRelative(b);
        path.verticalLineTo(c);
        path.close();
        return path.getNodes();
    }

  /**
   * horizontalRel and horizontalY are absolute y targets and verticalRel is an absolute x; only a
   * is an offset.
   */
  public static List horizontalVerticalHorizontalClose(PathBuilder path, float a,
          float horizontalRel, float verticalRel, float horizontalY) {
    path.horizontalLineToRelative(a);
    path.verticalLineTo(horizontalRel);
    path.horizontalLineTo(verticalRel);
    path.verticalLineTo(horizontalY);
    path.close();
    return path.getNodes();
  }

  /**
   * Ends on a moveTo with nothing drawn from the new point, so the caller has to add the next
   * commands.
   */
  public static void relativeHorizontalCloseMove(PathBuilder path, float a, float b, float c) {
    path.horizontalLineToRelative(a);
    path.close();
    path.moveTo(b, c);
  }

    public static void relativeHorizontalVerticalClose(PathBuilder path, float a,
                                                float vRel, float hRel, float vClose) {
        path.horizontalLineToRelative(a);
        path.verticalLineTo(vRel);
        path.horizontalLineToRelative(hRel);
        path.verticalLineTo(vClose);
        path.close();
    }

  public static PathBuilder buildMoveLineVertical(float startX, float startY,
      float lineX, float lineY, float verticalEnd) {
    PathBuilder builder = new PathBuilder();
    builder.moveTo(startX, startY);
    builder.lineTo(lineX, lineY);
    builder.verticalLineTo(verticalEnd);
    return builder;
  }

  public static List verticalLineClose(PathBuilder path, float a, float b, float c) {
      path.verticalLineTo(a);
      path.lineTo(b, c);
      path.close();
      return path.getNodes();
  }

  public static List horizontalVerticalRelativeClose(
          PathBuilder path, float a, float verticalStart,
          float horizontalRel, float verticalEnd) {
    path.horizontalLineTo(a);
    path.verticalLineTo(verticalStart);
    path.horizontalLineToRelative(horizontalRel);
    path.verticalLineTo(verticalEnd);
    path.close();
    return path.getNodes();
  }

  public static void lineHorizontalClose(PathBuilder path, float a, float b, float c) {
    path.lineTo(a, b);
    path.horizontalLineTo(c);
    path.close();
  }

  public static void relativeHorizontalLineHorizontal(PathBuilder path, float a, float b, float c, float d) {
    path.horizontalLineToRelative(a);
    path.lineTo(b, c);
    path.horizontalLineTo(d);
  }

    public static PathBuilder buildMoveVerticalRelativeHorizontal(float startX, float startY,
                                                           float dy, float dx, float verticalEnd) {
        PathBuilder builder = new PathBuilder();
        builder.moveTo(startX, startY);
        builder.verticalLineToRelative(dy);
        builder.horizontalLineToRelative(dx);
        builder.verticalLineTo(verticalEnd);
        return builder;
    }

    public static List relativeHorizontalLineClose(PathBuilder path, float a, float b, float c) {
        path.horizontalLineToRelative(a);
        path.lineTo(b, c);
        path.close();
        return path.getNodes();
    }

  public static void verticalRelativeHorizontal(PathBuilder path, float a, float b, float c) {
    path.verticalLineTo(a);
    path.horizontalLineToRelative(b);
    path.verticalLineToRelative(c);
  }

    public static void verticalCloseMoveRelative(PathBuilder path,
                                          float a, float b, float c, float d) {
        path.verticalLineTo(a);
        path.close();
        path.moveTo(b, c);
        path.verticalLineToRelative(d);
    }

  /**
   * verticalABs is an absolute y and verticalXAbs is an absolute x; only a is relative.
   */
  public static void horizontalVerticalCloseRel(PathBuilder path, float a, float verticalABs, float verticalXAbs) {
    path.horizontalLineToRelative(a);
    path.verticalLineTo(verticalABs);
    path.horizontalLineTo(verticalXAbs);
    path.close();
  }

  /**
   * vX is the absolute y for verticalLineTo.
   */
  public static void relativeLineHorizontalVertical(PathBuilder path,
      float dx, float dy, float hx, float vX) {
    path.lineToRelative(dx, dy);
    path.horizontalLineTo(hx);
    path.verticalLineTo(vX);
  }

    /**
     * Closes first, then draws a horizontal line from (a, b) to absolute x = c at y = b.
     */
    public static void closeMoveHorizontalLine(PathBuilder path, float a, float b, float c) {
        path.close();
        path.moveTo(a, b);
        path.horizontalLineTo(c);
    }

    public static void horizontalCloseMoveHorizontal(PathBuilder path, float a, float b, float c, float d) {
        path.horizontalLineTo(a);
        path.close();
        path.moveTo(b, c);
        path.horizontalLineTo(d);
    }

    public static void closeMoveVerticalLine(PathBuilder path, float a, float b, float vert) {
        path.close();
        path.moveTo(a, b);
        path.verticalLineTo(vert);
    }
}
