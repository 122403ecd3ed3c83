/*
 * Image observer that repaints only one node's tree row when that node's icon image changes, so an
 * animated icon inside a tree cell keeps moving.
 */
package com.ralvelor.jip.ui.browser;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class NodeImageObserver implements ImageObserver {

    JTree tree;
    DefaultTreeModel model;
    TreeNode node;

    public NodeImageObserver(DeviceNode node, JTree tree) {
        this.node = node;
        this.tree = tree;
        this.model = (DefaultTreeModel) tree.getModel();
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags,
            int x, int y, int w, int h) {

        // FRAMEBITS arrives for each new frame of an animation and ALLBITS when a still image is
        // complete. Other updates need no repaint.
        if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
            TreePath path = new TreePath(model.getPathToRoot(node));
            Rectangle rect = tree.getPathBounds(path);

            // getPathBounds gives null when the row is not showing, for example under a collapsed
            // parent, and then nothing is repainted.
            if (rect != null) {
                tree.repaint(rect);
            }

        }
        // Returning false stops further notifications, which happens after a complete image or an
        // abort. An animation keeps reporting FRAMEBITS, so this stays true while it plays.
        return (infoflags & (ALLBITS | ABORT)) == 0;
    }

}
