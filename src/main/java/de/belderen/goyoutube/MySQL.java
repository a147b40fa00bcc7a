/*
 * Stores player UUIDs in two MySQL tables through one static JDBC connection: one table for
 * registered YouTubers with channel ID and apply time, one for UUIDs listed as new. Callers set
 * the connection data, then call connect, then call setup, which creates the tables if they are
 * absent. Each query method first reconnects on the calling thread when isOnline fails, then runs
 * its statement on a cached thread pool. Results therefore reach the given Consumer on a pool
 * thread, not on the caller's thread. SQL errors are printed rather than thrown, and an error
 * before the result is built leaves the Consumer uncalled.
 */
package de.belderen.goyoutube;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MySQL {
	
	/**
	 * Filled only by setConnectionData; connect reads them, so that call must come first.
	 */
	private static String host, db, user, pass;
	private static int port;
	
	/**
	 * Shared by every query task; null before the first successful connect and after disconnect.
	 */
	private static Connection connection;
	
	/**
	 * Cached pool: each execute reuses an idle thread or starts a new one, so queued queries do
	 * not wait for each other.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	
	private static final String TABLE_YOUTUBERS = "goyt_yt";
	private static final String TABLE_NEW_YOUTUBERS = "goyt_new_yt";

	public static void setConnectionData(String host, String db, String user, String pass, int port) {
		MySQL.host = host;
		MySQL.db = db;
		MySQL.user = user;
		MySQL.pass = pass;
		MySQL.port = port;
	}

	public static void connect() {
		try {
			connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db, user, pass);
			System.out.println("Anbindung aktiv!");
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs an open connection; IF NOT EXISTS lets it run on every start without touching existing
	 * rows.
	 */
	public static void setup() {
		try {
			String qry = "CREATE TABLE IF NOT EXISTS `" + TABLE_YOUTUBERS + "` (uuid TEXT, channelID TEXT, applyStart LONG)";
			PreparedStatement stmt = connection.prepareStatement(qry);
			stmt.executeUpdate();
			stmt.close();
			
			String qry1 = "CREATE TABLE IF NOT EXISTS `" + TABLE_NEW_YOUTUBERS + "` (uuid TEXT)";
			PreparedStatement stmt1 = connection.prepareStatement(qry1);
			stmt1.executeUpdate();
			stmt1.close();
			System.out.println("Setup erfolgreich!");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void disconnect() {
		try {
			// The null check makes a second disconnect harmless, and resetting to null makes
			// isOnline false so the next query reconnects.
			if(connection != null) {
				connection.close();
				connection = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isOnline() {
		try {
			// isValid waits at most one second for the server to answer.
			if(connection != null && connection.isValid(1)) return true;
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void getNewYoutubers(final Consumer<List<String>> result) {
		// The reconnect happens here, before the task is queued, so the task uses whichever
		// connection is current when it runs.
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					PreparedStatement stmt = connection.prepareStatement("SELECT uuid FROM `" + TABLE_NEW_YOUTUBERS + "`");
					ResultSet rs = stmt.executeQuery();
					List<String> uuidList = new ArrayList<String>();
					
					while(rs.next()) {
						uuidList.add(rs.getString("uuid"));
					}
					
					rs.close();
					stmt.close();
					// Runs on the pool thread with one entry per row, duplicates included; an
					// empty table gives an empty list.
					result.accept(uuidList);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void addNewYoutuber(final String uuid) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					PreparedStatement stmt = connection.prepareStatement("INSERT INTO `" + TABLE_NEW_YOUTUBERS + "` (uuid) VALUES (?)");
					stmt.setString(1, uuid);
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	public static void removeNewYoutuber(final String uuid) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Deletes every row with this UUID, so repeated addNewYoutuber entries all go
					// at once.
					PreparedStatement stmt = connection.prepareStatement("DELETE FROM `" + TABLE_NEW_YOUTUBERS + "` WHERE uuid = ?");
					stmt.setString(1, uuid);
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}
	
	public static void getYoutubers(final Consumer<List<YouTuber>> result) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					PreparedStatement stmt = connection.prepareStatement("SELECT * FROM `" + TABLE_YOUTUBERS + "`");
					ResultSet rs = stmt.executeQuery();
					List<YouTuber> youtuberList = new ArrayList<YouTuber>();
					
					while(rs.next()) {
						String uuid = rs.getString("uuid");
						String channelID = rs.getString("channelID");
						long applyStart = rs.getLong("applyStart");
						// getLong returns 0 for a SQL NULL in applyStart.
						youtuberList.add(new YouTuber(uuid, channelID, applyStart));
					}
					
					rs.close();
					stmt.close();
					result.accept(youtuberList);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void addYoutuber(final YouTuber youtuber) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Inserts without looking for an existing row, so repeated calls add duplicate
					// rows for one UUID.
					PreparedStatement stmt = connection.prepareStatement("INSERT INTO `" + TABLE_YOUTUBERS + "` (uuid, channelID, applyStart) VALUES (?, ?, ?)");
					stmt.setString(1, youtuber.getUUID());
					stmt.setString(2, youtuber.getChannelID());
					stmt.setLong(3, youtuber.getApplyTimestamp());
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void removeYoutuber(final String uuid) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					PreparedStatement stmt = connection.prepareStatement("DELETE FROM `" + TABLE_YOUTUBERS + "` WHERE uuid = ?");
					stmt.setString(1, uuid);
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void isYoutuber(final String uuid, final Consumer<Boolean> result) {
		if(!isOnline()) {
			connect();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					PreparedStatement stmt = connection.prepareStatement("SELECT * FROM `" + TABLE_YOUTUBERS + "` WHERE uuid = ?");
					stmt.setString(1, uuid);
					ResultSet rs = stmt.executeQuery();
					// True when at least one row matches the UUID; the Consumer is called before
					// the result set is closed.
					result.accept(rs.first());
					rs.close();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
