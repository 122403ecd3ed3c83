/*
 * Tree cell renderer that starts from the default label rendering and then adds details by node
 * type. Device nodes get the tree font, a tooltip with their address and device class, and an
 * animated busy icon while active. Cloud nodes get a tooltip that shows their 64-bit prefix in
 * IPv6 form.
 */
package com.ralvelor.jip.ui.browser;

import com.ralvelor.jip.ui.network.Cloud;

import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class NodeRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    ImageIcon[] icons = new ImageIcon[4];
    /**
     * Resolved relative to this class's package. It is null when the resource is absent, which the
     * check below guards against.
     */
    URL busyURL = getClass().getResource("busy-icon.gif");

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        // The superclass sets text, selection colours and the default icon first, and the lines
        // below override parts of that.
        super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);
        Font font = tree.getFont();

        if (value instanceof DeviceNode) {

            DeviceNode node = (DeviceNode) value;

            if (node.getActive()) {
                if (busyURL != null) {
                    // A new icon and a new observer are made on every render call for an active
                    // node. The observer repaints this node's row as the animation advances.
                    ImageIcon icon = new ImageIcon(busyURL, "Busy");
                    icon.setImageObserver(new NodeImageObserver(
                            node, tree));
                    this.setIcon(icon);
                }
            }
            this.setFont(font);

            // tooltip shows the node address and its device class
            setToolTipText(String.format("%s 0x%08x", node.getInfo()
                    .getAddress().getAddress().getHostAddress(), node.getInfo()
                    .getDeviceClass()));
        }
        if (value instanceof Cloud) {
            long prefix = ((Cloud) value).getPrefix();
            StringBuilder builder = new StringBuilder();

            // Takes four 16-bit groups from most to least significant, each in hex without leading
            // zeros. For example, prefix 0x20010db800000001 gives 2001, db8, 0 and 1, each
            // followed by a colon, and the appended text completes it as 2001:db8:0:1::/64.
            for (int idx = 3; idx >= 0; idx -= 1) {
                builder.append(Long.toHexString((prefix >> (16 * idx)) & 0xFFFFL));
                builder.append(':');
            }
            builder.append(":/64");
            setToolTipText(builder.toString());
        }

        return this;
    }
}
