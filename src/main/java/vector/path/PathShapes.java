package vector.path;

import android.util.Log;

import androidx.compose.ui.graphics.vector.PathBuilder;

import java.util.List;

/**
 * Shared sequences of path commands used when building vector images.
 */
public abstract class PathShapes {

    /**
     * Ends the current subpath at x and closes it, then starts a new subpath at (moveX, moveY);
     * dx is an x offset from the new start point.
     */
    public static void closeMoveHorizontal(PathBuilder path, float x,
          float moveX, float moveY, float dx) {
      path.horizontalLineTo(x);
      path.close();
      // After close, the next moveTo sets the start point of a new subpath, and later relative
      // commands are measured from that point.
      path.moveTo(moveX, moveY);
      path.horizontalLineToRelative(dx);
    }

  public static void horizontalLineClose(PathBuilder path, float x, float lineX, float lineY) {
    path.horizontalLineTo(x);
    path.lineTo(lineX, lineY);
    path.close();
  }

    /**
     * The close comes before the move so the open subpath is finished before a new one starts at
     * (moveX, moveY).
     */
    public static void closeMoveVertical(PathBuilder path, float moveX,
          float moveY, float y, float x) {
      path.close();
      path.moveTo(moveX, moveY);
      path.verticalLineTo(y);
      path.horizontalLineTo(x);
    }

  /**
   * dy and dx are offsets from the current point, but lineX and lineY go to lineTo as the absolute
   * x and y.
   */
  public static void verticalRelativeClose(PathBuilder path, float dy, float dx, float lineX, float lineY) {
    path.verticalLineToRelative(dy);
    path.horizontalLineToRelative(dx);
    path.lineTo(lineX, lineY);
    path.close();
  }

  /**
   * Starts from an empty builder, so the result holds only these three commands. For a start of
   * (2, 3), x = 5 and dy = 4, the pen ends at (5, 7).
   */
  public static PathBuilder buildMoveHorizontalVertical(float startX, float startY, float x, float dy) {
    PathBuilder builder = new PathBuilder();
    builder.moveTo(startX, startY);
    builder.horizontalLineTo(x);
    builder.verticalLineToRelative(dy);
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
            float lineX, float lineY) {
        path.horizontalLineTo(x);
        path.lineTo(lineX, lineY);
        path.close();
        return path.getNodes();
    }

    public static List lineVerticalRelativeClose(PathBuilder path, float lineX,
            float lineY, float dy, float dx) {
        path.lineTo(lineX, lineY);
        path.verticalLineToRelative(dy);
        path.horizontalLineToRelative(dx);
        path.close();
        return path.getNodes();
    }

  /**
   * dy is the y offset paired with dx, while x is an absolute x for horizontalLineTo.
   */
  public static void relativeLineHorizontalClose(PathBuilder path, float dx, float dy, float x) {
    path.lineToRelative(dx, dy);
    path.horizontalLineTo(x);
    path.close();
  }

    public static void verticalHorizontalClose(PathBuilder path, float y, float dx,
                                        float dy, float x) {
        path.verticalLineTo(y);
        path.horizontalLineToRelative(dx);
        path.verticalLineToRelative(dy);
        path.horizontalLineTo(x);
        path.close();
    }

    /**
     * tag is the log tag. The other three strings are joined with no separator, so "a", "b" and
     * "c" log "abc", and a null part appears as "null".
     */
    public static void logWarning(String prefix, String message, String suffix, String tag) {
        Log.w(tag, prefix + message + suffix);
    }

    public static PathBuilder buildMoveVerticalRelLine(float startX, float startY,
                                                float dy, float lineDx, float lineDy) {
        PathBuilder builder = new PathBuilder();
        builder.moveTo(startX, startY);
        builder.verticalLineToRelative(dy);
        builder.lineToRelative(lineDx, lineDy);
        return builder;
    }

    public static List verticalHorizontalVerticalClose(PathBuilder path, float y, float dx, float endY) {
        path.verticalLineTo(y);
        path.horizontalLineToRelative(dx);
        path.verticalLineTo(endY);
        path.close();
        return path.getNodes();
    }

  /**
   * y and endY are absolute y targets and x is an absolute x; only dx is an offset.
   */
  public static List horizontalVerticalHorizontalClose(PathBuilder path, float dx,
          float y, float x, float endY) {
    path.horizontalLineToRelative(dx);
    path.verticalLineTo(y);
    path.horizontalLineTo(x);
    path.verticalLineTo(endY);
    path.close();
    return path.getNodes();
  }

  /**
   * Ends on a moveTo with nothing drawn from the new point, so the caller has to add the next
   * commands.
   */
  public static void relativeHorizontalCloseMove(PathBuilder path, float dx, float moveX, float moveY) {
    path.horizontalLineToRelative(dx);
    path.close();
    path.moveTo(moveX, moveY);
  }

    public static void relativeHorizontalVerticalClose(PathBuilder path, float dx,
                                                float y, float nextDx, float endY) {
        path.horizontalLineToRelative(dx);
        path.verticalLineTo(y);
        path.horizontalLineToRelative(nextDx);
        path.verticalLineTo(endY);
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

  public static List verticalLineClose(PathBuilder path, float y, float lineX, float lineY) {
      path.verticalLineTo(y);
      path.lineTo(lineX, lineY);
      path.close();
      return path.getNodes();
  }

  public static List horizontalVerticalRelativeClose(
          PathBuilder path, float x, float y,
          float dx, float endY) {
    path.horizontalLineTo(x);
    path.verticalLineTo(y);
    path.horizontalLineToRelative(dx);
    path.verticalLineTo(endY);
    path.close();
    return path.getNodes();
  }

  public static void lineHorizontalClose(PathBuilder path, float lineX, float lineY, float x) {
    path.lineTo(lineX, lineY);
    path.horizontalLineTo(x);
    path.close();
  }

  public static void relativeHorizontalLineHorizontal(PathBuilder path, float dx, float lineX, float lineY, float x) {
    path.horizontalLineToRelative(dx);
    path.lineTo(lineX, lineY);
    path.horizontalLineTo(x);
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

    public static List relativeHorizontalLineClose(PathBuilder path, float dx, float lineX, float lineY) {
        path.horizontalLineToRelative(dx);
        path.lineTo(lineX, lineY);
        path.close();
        return path.getNodes();
    }

  public static void verticalRelativeHorizontal(PathBuilder path, float y, float dx, float dy) {
    path.verticalLineTo(y);
    path.horizontalLineToRelative(dx);
    path.verticalLineToRelative(dy);
  }

    public static void verticalCloseMoveRelative(PathBuilder path,
                                          float y, float moveX, float moveY, float dy) {
        path.verticalLineTo(y);
        path.close();
        path.moveTo(moveX, moveY);
        path.verticalLineToRelative(dy);
    }

  /**
   * y is an absolute y and x is an absolute x; only dx is relative.
   */
  public static void horizontalVerticalCloseRel(PathBuilder path, float dx, float y, float x) {
    path.horizontalLineToRelative(dx);
    path.verticalLineTo(y);
    path.horizontalLineTo(x);
    path.close();
  }

  /**
   * y is the absolute y for verticalLineTo.
   */
  public static void relativeLineHorizontalVertical(PathBuilder path,
      float dx, float dy, float x, float y) {
    path.lineToRelative(dx, dy);
    path.horizontalLineTo(x);
    path.verticalLineTo(y);
  }

    /**
     * Closes first, then draws a horizontal line from (moveX, moveY) to absolute x at y = moveY.
     */
    public static void closeMoveHorizontalLine(PathBuilder path, float moveX, float moveY, float x) {
        path.close();
        path.moveTo(moveX, moveY);
        path.horizontalLineTo(x);
    }

    public static void horizontalCloseMoveHorizontal(PathBuilder path, float x, float moveX, float moveY, float endX) {
        path.horizontalLineTo(x);
        path.close();
        path.moveTo(moveX, moveY);
        path.horizontalLineTo(endX);
    }

    public static void closeMoveVerticalLine(PathBuilder path, float moveX, float moveY, float y) {
        path.close();
        path.moveTo(moveX, moveY);
        path.verticalLineTo(y);
    }
}
