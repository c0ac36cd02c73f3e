package oracle.hadoop.utils;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * A filtering decorator class for the RecordReader. This class has the same
 * typing as a RecordReader and could itself be chained with other RecordReader
 * instances.
 * @param <K> key type
 * @param <V> value type
 */
public abstract class FilterRecordReader<K,V> extends RecordReader<K,V>
{
  /**
   * The RecordReader that this class wraps.
   */
  private final RecordReader<K,V> innerRR;
  
  /**
   * Inner class representing a record.
   */
  protected class Record
  {
    boolean cachedKey;
    boolean cachedVal;
    K key;
    V value;
    private void reset() {
      cachedKey = false; 
      cachedVal = false;
      key       = null;
      value     = null;
    }
    
    public K getKey ( ) throws IOException, InterruptedException{
      if ( !cachedKey ) {
        key       = innerRR.getCurrentKey();
        cachedKey = true;
      }
      return key;
    }
    public V getValue() throws IOException, InterruptedException {
      if ( !cachedVal ) {
        value     = innerRR.getCurrentValue();
        cachedVal = true;
      }
      return value;
    }
  }
  
  /***
   * A decision boundary that determines whether a generated record is returned
   * by the filtering RecordReader.
   * @param r The record to evaluate
   * @return true if the record should be returned, false otherwise.
   */
  protected abstract boolean acceptKeyValue(final Record r) 
            throws IOException, 
            InterruptedException;
  
  /**
   * Creates an instance of a FilterRecordReader around a record Reader.
   * @param innerRR the wrapped Record Reader instance
   */
  public FilterRecordReader(final RecordReader<K,V> innerRR)
  {
    this.innerRR = innerRR;
  }
  
  private final Record currentRecord = new Record();

  private enum STATE        {NOT_READY, // reading a record before returning
                             ACCEPTED,  // record is ready to be returned
                             EXPIRED}   // reached the end of the record set 
  private STATE state       = STATE.NOT_READY;
  
  
  @Override
  public V     getCurrentValue() throws IOException, InterruptedException 
  {
    if ( state != STATE.ACCEPTED )
      throw new NoSuchElementException();
    return currentRecord.getValue();
  }
  @Override
  public K     getCurrentKey()   throws IOException, InterruptedException  
  {
    if ( state != STATE.ACCEPTED )
      throw new NoSuchElementException();
    return currentRecord.getKey();
  }
  /**
   * Gets the current progress, delegated to the inner RecordReader.
   * @return the progress of the inner RecordReader
   */
  @Override
  public float getProgress()  throws IOException, InterruptedException 
  {
    return innerRR.getProgress();
  }

  @Override
  public void  initialize(final InputSplit split, 
                          final TaskAttemptContext tac) 
                          throws IOException, 
                          InterruptedException
  {
    innerRR.initialize(split, tac);
  }


  /**
   * Reads the next acceptable key-value pair. 
   * @return true if a key and value were read, false if end of input is 
   * indicated.
   * 
   */
  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException  {
    if ( state == STATE.EXPIRED)
      return false;
    readAhead();
    return state != STATE.EXPIRED;
  }
  
  /**
   * Reads the next acceptable record, acceptance is subject to a boolean 
   * result returned by the acceptKeyValue method.
   * @throws IOException
   * @throws InterruptedException
   */
  private void readAhead() throws IOException, InterruptedException
  {
    while ( innerRR.nextKeyValue() ) {
      currentRecord.reset();
      if ( acceptKeyValue(currentRecord) ) {
        state = STATE.ACCEPTED;
        return;
      }
    }
    state = STATE.EXPIRED;
  }

  /**
   * Close the inner reader
   * @throws IOException if the inner reader fails to close
   */
  @Override
  public void close() throws IOException
  {
    innerRR.close();
  }
}
