/*
 * Runs as a consumer thread that takes (PeriodicRecord, Object[]) pairs from a bounded queue and
 * writes each one through statements held by the record. A periodic record is inserted until its
 * table reaches sizeMax rows; after that, the row with the oldest timestamp is overwritten by an
 * update. A user request just runs the record's userStmt. Producers must add the record and then
 * its values, and notify this writer; removeTopRecord drops one such pair. Connection-level SQL
 * states trigger reconnect, which also clears running and so ends the loop.
 */
package com.zentevo.services.database;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.services.database.factories.Oracle8iRequestFactory;
import com.zentevo.util.Queue;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Category;

public class DatabaseWriter implements Runnable
{
	private static final Category	log	= Category.getInstance(DatabaseWriter.class.getName());

	/**
	 * Each pair uses two slots, so capacity is twice database.buffering; with the default 5000
	 * that is 10000 entries.
	 */
	public volatile Queue	queue		= new Queue(Integer.parseInt(FCHMIConfig.getProperty("database.buffering","5000")) * 2);
	private Database		database;
	boolean							running	= false;
	Object 							monitor = new Object();
	PeriodicRecord 					periodicRecord = null;
	/**
	 * Values for the current record. The first is a Timestamp when database.sourceDatation is set,
	 * and the rest are Strings.
	 */
	Object[] 						bufferedValues = null;
	public int queryTO = Integer.parseInt(FCHMIConfig.getProperty("database.queryTimeout", "30")); //default query timeout = 30 sec
	
	public DatabaseWriter(Database database) 
	{
		super();
		this.database = database;
	}

	public synchronized void removeTopRecord() 
	{
		// Two gets remove a record and its values together, which keeps later pairs aligned.
		queue.get();
		queue.get();
	}

	public void run() 
	{		
		boolean debug = log.isDebugEnabled();
		running = true;
		// Declared outside the loop, so it keeps the last oldest timestamp read until a later
		// query replaces it.
		Timestamp oldestTimeStamp = null;
		boolean restartConnection = false;
		if (debug) log.debug("run()" + "task");
		while (!isProcessingStoped()) 
		{
			try 
			{
				//get request				
				if (periodicRecord == null) 
				{	
					// Waits on this object's monitor, so whoever queues a pair, or stops the
					// writer, must notify this same writer.
					synchronized (this) 
					{
						while (!isProcessingStoped())
						{
							if (!queue.isEmpty())
							{
								Object item = null;
								try 
								{
									// If the first entry is not a PeriodicRecord, the error is
									// logged and periodicRecord stays null.
									periodicRecord = (PeriodicRecord) (item = queue.get());
								}
								catch(ClassCastException cce)
								{
									log.error("unexpected calss type" + item.getClass().getName());
								}
								catch(Exception e)
								{
								}
								// The values entry is taken even when the record cast failed, so
								// the pair is still removed whole. A non-array here throws
								// ClassCastException, which the outer handler answers by clearing
								// the queue.
								bufferedValues = (Object[]) queue.get();
								break;
							}
							// wait releases this monitor until a notify arrives, then the loop
							// rechecks both the stop flag and the queue.
							this.wait();
						}
					}
				}
				// log to database
				if (periodicRecord == null) continue;
				// Any state above DB_STAT_ENDLOG is cleared through resetError before the record
				// is marked as logging.
				if (periodicRecord.RecordState > ErrorListener.DB_STAT_ENDLOG)
					periodicRecord.errorListener.resetError(periodicRecord);
				periodicRecord.RecordState = ErrorListener.DB_STAT_BEGINLOG;
				periodicRecord.errorListener.setVariable(periodicRecord.Status, ErrorListener.DB_STAT_BEGINLOG);
				synchronized (monitor) 
				{
					// stopRunning takes the same monitor, so stopping waits until any write in progress
					// is finished.
					if (isProcessingStoped()) break;
					if (!periodicRecord.isUserRequest) 
					{
						if (periodicRecord != null && bufferedValues != null) 
						{
							// A single null value drops the whole pair. periodicRecord becomes
							// null, the continue leaves the monitor, and the finally block clears
							// both fields.
							for (int i = 0; i < bufferedValues.length; i++) 
							{
								if (bufferedValues[i] == null) 
								{
									periodicRecord = null;
									break;
								}
							}
							if (periodicRecord == null) continue;

							// if number of line is > then limit we need to
							// override old
							if (database.countLinesTable(periodicRecord) >= periodicRecord.sizeMax) 
							{
								// At sizeMax rows or more, the oldest timestamp is read and the
								// update statement is chosen. If no row comes back,
								// oldestTimeStamp keeps its earlier value.
								try 
								{
									// get oldest time stamp
									periodicRecord.oldestRowStmt.setQueryTimeout(queryTO);
									periodicRecord.result = periodicRecord.oldestRowStmt.executeQuery();
									if (periodicRecord.result.next())
									{
										oldestTimeStamp = periodicRecord.result.getTimestamp(1);
									}
									else
									{
										log.error(" Could not retreive oldest time stamp");
									}
									periodicRecord.currentStmt = periodicRecord.updateStmt;
								}
								catch(java.sql.SQLException e)
								{
									String err = e.getSQLState();
									log.error("Error Execute Query Get oldest record SQL error: " + e + " SQL State: " + err);
									periodicRecord.raiseError("[DB-PLO-10] Could not query oldest record, sql state = " + err, e,ErrorListener.DB_TABLE_ACCES);										
									// Any listed SQL state sets restartConnection, so the finally
									// block reconnects at the end of this pass; other states are
									// only reported.
									if (err.compareTo("HYT01") == 0 || 
											err.compareTo("HY000") == 0 ||
											err.compareTo("HY010") == 0 ||
											err.compareTo("08S01") == 0 ||
											err.compareTo("HY008") == 0 ||
											err.compareTo("08007") == 0 ||
											err.compareTo("08002") == 0 ||
											err.compareTo("08003") == 0 ||
											err.compareTo("08004") == 0)
									{
										//raise error to disconnect
										restartConnection = true;
									}
								}
								catch(Exception e)
								{
									log.error("Error Execute Query Non-SQL Exception: " + e);										
								}
								finally
								{
									if (periodicRecord.result != null)
										periodicRecord.result.close();
								}
								
							}
							// insert
							else
							{
								periodicRecord.currentStmt = periodicRecord.insertStmt;
							}

							// JDBC parameters are 1-based, so value i goes to parameter i+1. With
							// sourceDatation, value 0 is the Timestamp for parameter 1. For
							// example, [ts, "3.5", "x"] binds parameters 1, 2 and 3.
							int start = 0;
							if (database.sourceDatation) 
							{
								periodicRecord.currentStmt.setTimestamp(1, (Timestamp) bufferedValues[start]);
								start = 1;
							}
							// Each value from start on is cast to String. Any other type throws
							// ClassCastException, which clears the queue.
							for (int i = start; i < bufferedValues.length; i++) 
							{
								if (database.factory instanceof Oracle8iRequestFactory) 
								{
									// For Oracle, a number with a dot after its first character is
									// sent as a double.
									if (((String) bufferedValues[i]).indexOf(".") > 0 && isNumber((String) bufferedValues[i])) 
									{
										// For example, "3.5" is bound with setDouble as 3.5, while
										// ".5" fails the dot check and goes through the string
										// path.
										double value = Double.parseDouble((String) bufferedValues[i]);
										periodicRecord.currentStmt.setDouble(i + 1, value);
									}
									else 
									{
										// A last dash at index 8 or later is replaced by a space,
										// so "abcd-efgh-ij" is sent as "abcd-efgh ij". Other
										// strings are sent unchanged.
										int lastDash = ((String) bufferedValues[i]).lastIndexOf("-");
										if (lastDash > 7)
										{
											try
											{
												char[] tab = ((String) bufferedValues[i]).toCharArray();
												tab[lastDash] = ' ';
												periodicRecord.currentStmt.setString(i + 1, new String(tab));
											}catch(Exception e)
											{log.error("Oracle Date :" + e);}
										}
										else	
										{
											periodicRecord.currentStmt.setString(i + 1, (String) bufferedValues[i]);
										}
									}
								}
								// SQL Server and other databases
								else 
								{
									int lastDash = ((String) bufferedValues[i]).lastIndexOf("-");
									if (lastDash > 7)
									{
										try
										{
											char[] tab = ((String) bufferedValues[i]).toCharArray();
											tab[lastDash] = ' ';
											periodicRecord.currentStmt.setString(i + 1, new String(tab));
										}catch(Exception e)
										{log.error(" SQL Server Date :" + e);}
									}
									else	
									{
										periodicRecord.currentStmt.setString(i + 1,(String) bufferedValues[i]);
									}
								}
							}
							
							if (periodicRecord.currentStmt == periodicRecord.updateStmt) 
							{
								if (debug) log.debug("run()" + " : this is an update request, the row to update is going to be specified using the TIMESTAMP");
								// set the old timestamp, after all the column values
								if (oldestTimeStamp != null)
								{
									try 
									{
										if (debug) log.debug("run()" + " : old TIMESTAMP=" + oldestTimeStamp);
										// The WHERE timestamp follows every bound value. With a
										// timestamp and two columns, parameters 1 to 3 hold the
										// values and parameter 4 holds oldestTimeStamp.
										periodicRecord.currentStmt.setTimestamp(bufferedValues.length + 1, oldestTimeStamp);
									} //catch SQL Exception
									catch(java.sql.SQLException e)
									{
										String err = e.getSQLState();
										periodicRecord.raiseError("[DB-PLO-30] Could not set query timestamp for update, sql state = " + err, e, ErrorListener.DB_TABLE_ACCES);
										if (err.compareTo("HYT01") != 0 &&
												err.compareTo("HY000") != 0 &&
												err.compareTo("HY010") != 0 &&
												err.compareTo("08S01") != 0 &&
												err.compareTo("HY008") != 0 &&
												err.compareTo("08007") != 0 &&
												err.compareTo("08002") != 0 &&
												err.compareTo("08003") != 0 &&
												err.compareTo("08004") != 0)
											log.error("Error currentStmt setTimestamp: "+ e +" SQL State: "+err);
										else 
											//raise error to disconnect
											restartConnection = true;
									}
									catch(Exception e)
									{
										log.error("Error currentStmt setTimestamp Non-SQL Exception: "+ e);
									}
								}
							}
						}
						else 
						//bufferedValues == null
						{
							// A null values array ends the pass after a 200 ms pause, and the
							// finally block then drops this record.
							Thread.sleep(200);
							continue;
						}
					} //USER REQUEST
					else 
					{
						// A user request binds no values and is not subject to the row limit.
						periodicRecord.currentStmt = periodicRecord.userStmt;
					}

				log.info("run() : Going to perform the log... " + System.currentTimeMillis());
				
				if (periodicRecord.currentStmt == null)
				{
					restartConnection = true;					
				}
				else
				{
					try 
					{
						periodicRecord.currentStmt.setQueryTimeout(queryTO);
						periodicRecord.currentStmt.execute();
						// getMoreResults moves past the first result, so exeStmtRS is set only
						// when a later result is a result set.
						if (periodicRecord.currentStmt.getMoreResults())
							periodicRecord.exeStmtRS = periodicRecord.currentStmt.getResultSet();
						periodicRecord.errorListener.lastActionDone(periodicRecord);
					}
					catch (java.sql.SQLException e)
					{
						String err = e.getSQLState();
						log.debug("Error Execute Statement: "+e+" SQL State: "+err);
						periodicRecord.raiseError("[DB-PLO-40] Could not Execute Statement, sql state = " + err, e, ErrorListener.DB_TABLE_ACCES);
						if (err.compareTo("HYT01") == 0 || 
								err.compareTo("HY000") == 0 ||
								err.compareTo("HY010") == 0 ||
								err.compareTo("08S01") == 0 ||
								err.compareTo("HY008") == 0 ||
								err.compareTo("08007") == 0 ||
								err.compareTo("08002") == 0 ||
								err.compareTo("08003") == 0 ||
								err.compareTo("08004") == 0)
						{
							//raise error to disconnect
							restartConnection = true;
						}
						if (e.getErrorCode() == 1222) //SQL SERVER LOCK TO MSG
						{
							log.error("Error Execute Statement: LOCK TO");
						}
					}
					catch (java.lang.NullPointerException e)
					{
						// Caught before RuntimeException, so a null pointer here is only logged
						// and does not trigger a reconnect.
						log.error("Error Execute Statement NullPointerException: "+e);
					}
					catch (java.lang.RuntimeException e)
					{
						log.error("Error Execute Statement rte Exception: "+e);
						restartConnection = true;
					}
					catch (Exception e) 
					{
						log.error("Error Execute Statement UNKNOWN Exception: "+e);
					}
					finally
					{
						if (periodicRecord.exeStmtRS != null)
							periodicRecord.exeStmtRS.close();
					}
				}
				log.info("run() : Log done! " + System.currentTimeMillis());
				periodicRecord = null;

				if (debug) log.debug("run()" + " : Statement executed");
				}
			}
			//catch SQL Exception
			catch (java.sql.SQLException e)
			{
				String err = e.getSQLState();
				log.error(" -periodicRecord- SQL error: "+e +" SQL State: "+err);
				periodicRecord.raiseError("[DB-PLO-02] Could not write to table, sql state = " + err, e, ErrorListener.DB_TABLE_ACCES);
				if (err.compareTo("HYT01") == 0 ||
						err.compareTo("HY000") == 0 ||
						err.compareTo("HY010") == 0 ||
						err.compareTo("HY008") == 0 ||
						err.compareTo("08S01") == 0 ||
						err.compareTo("08007") == 0 ||
						err.compareTo("08002") == 0 ||
						err.compareTo("08003") == 0 ||
						err.compareTo("08004") == 0)
					//raise error to disconnect
					restartConnection = true;
			}
			catch (java.lang.ClassCastException e)
			{
				// A cast failure discards every queued pair, not just the current one.
				queue.clear();								
			}			
			catch (InterruptedException e)
			{
				log.error("-periodicRecord- wait error: " + e);
			}
			catch(java.lang.RuntimeException e)
			{					
				restartConnection = true;
			}
			catch (Exception e)
			{
				log.error("-periodicRecord- " + "UNKNOWN error: " + e);
			}
			finally 
			{
				// Every pass ends with both fields cleared, whether it wrote, skipped or failed.
				// Because reconnect calls stopRunning, the while condition ends run afterwards.
				periodicRecord = null;
				bufferedValues = null;
				if (restartConnection)
				{
					restartConnection = false;
					reconnect();
				}
			}
		}
		if (log.isDebugEnabled()) log.debug("run()" + " task finished");	
	}

	public void stop() 
	{
		stopRunning();
		// Stops the loop first, then discards every queued pair and the record in hand.
		queue.clear();
		periodicRecord = null;
	}

	public void stopRunning() 
	{
		synchronized (monitor) 
		{
			running = false;
		}
	}
	
	private static boolean isNumber(String value)
	{
		try
		{
			Double.parseDouble(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	boolean isProcessingStoped() 
	{
		if (running)
		{
			return (false);
		}
		else 
			return (true);
	}
		
	void reconnect()
	{
		this.stopRunning();
		database.reconnect();
	}
}
