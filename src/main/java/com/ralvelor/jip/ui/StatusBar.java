/*
 * A bevelled status strip with a progress bar on the right. When given a PacketHandler, it also
 * shows a "Recv" indicator on the left and registers itself as that handler's packet listener, so
 * each received packet flashes the indicator.
 */
package com.ralvelor.jip.ui;

import com.ralvelor.jip.PacketHandler;
import com.ralvelor.jip.PacketListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.InetSocketAddress;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StatusBar extends JPanel implements PacketListener
{
	private static final long serialVersionUID = 1L;
  JProgressBar progress = new JProgressBar();
  
  
  Thread t = null;
  PacketHandler ph;
  Indicator recvLed = new Indicator();
  
  
  public StatusBar(PacketHandler ph)
  {
  	init(ph);
  }
  
  
  
  
	public void init(PacketHandler ph)
	{
		setLayout(new BorderLayout());
		JPanel p2 = new JPanel();
     progress.setPreferredSize(new Dimension(70,10));
		p2.add(progress);
		add(p2, BorderLayout.EAST);
		
		// With a null handler, as MainFrame passes, only the progress bar is shown and no listener
		// is registered.
		if (ph != null)
		{
			p2 = new JPanel();
			p2.add(recvLed);
			p2.add(new JLabel("Recv"));
			add(p2, BorderLayout.WEST);
		  	ph.addPacketListener(this);
    }

    setBorder(BorderFactory.createRaisedBevelBorder());
	}




   /**
    * Flashes the indicator for every packet, whatever its data, length or sender.
    */
   public void received(byte[] data, int n, InetSocketAddress peerAddr)
  {
	   recvLed.flash();
  }
}
