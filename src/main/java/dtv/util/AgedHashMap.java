package dtv.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A HashMap whose entries count as absent once they are older than a given age. {@link #get},
 * {@link #containsKey} and {@link #computeIfAbsent} drop an aged entry before they answer; an entry
 * ages from the time it was put.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class AgedHashMap<K, V> extends HashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final long _maxAgeNanos;
  /** The time each key was put, in System.nanoTime() units. */
  private final Map<Object, Long> _putTimes = new HashMap<>();

  /**
   * Constructor.
   *
   * @param argMaxAge the age after which an entry counts as absent
   * @param argUnit the unit of the age
   */
  public AgedHashMap(long argMaxAge, TimeUnit argUnit) {
    _maxAgeNanos = argUnit.toNanos(argMaxAge);
  }

  /** {@inheritDoc} */
  @Override
  public void clear() {
    super.clear();
    _putTimes.clear();
  }

  /** {@inheritDoc} */
  @Override
  public V computeIfAbsent(K argKey, Function<? super K, ? extends V> argMappingFunction) {
    V value = get(argKey);
    if (value == null) {
      value = argMappingFunction.apply(argKey);
      if (value != null) {
        put(argKey, value);
      }
    }
    return value;
  }

  /** {@inheritDoc} */
  @Override
  public boolean containsKey(Object argKey) {
    removeIfAged(argKey);
    return super.containsKey(argKey);
  }

  /** {@inheritDoc} */
  @Override
  public V get(Object argKey) {
    removeIfAged(argKey);
    return super.get(argKey);
  }

  /** {@inheritDoc} */
  @Override
  public V put(K argKey, V argValue) {
    _putTimes.put(argKey, System.nanoTime());
    return super.put(argKey, argValue);
  }

  /** {@inheritDoc} */
  @Override
  public V remove(Object argKey) {
    _putTimes.remove(argKey);
    return super.remove(argKey);
  }

  private void removeIfAged(Object argKey) {
    Long putTime = _putTimes.get(argKey);
    if ((putTime != null) && ((System.nanoTime() - putTime) > _maxAgeNanos)) {
      remove(argKey);
    }
  }
}
