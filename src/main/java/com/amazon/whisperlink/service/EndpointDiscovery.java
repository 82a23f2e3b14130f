/*
 * Defines three remote calls that each take a string-to-string filter map and a DeviceCallback:
 * adding a filter, removing one, and refresh. Client sends all three through one private method
 * that builds filter_args, numbers it with the next sequence id and reads back a
 * CallStruct.BoolResult; only refresh returns the flag. Processor reads the same filter_args for
 * any of the three names and answers each with a BoolResult. The static writeFilter and readFilter
 * encode the map as field 1 and are also used by EndpointDiscoveryCallback.
 */
package com.amazon.whisperlink.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * The platform's endpoint discovery ("amzn.endpoint"): a callback adds a filter and is then sent
 * the endpoints matching it through EndpointDiscoveryCallback.
 */
public class EndpointDiscovery {

  public static interface Iface {

    public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException;

    public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException;

    /**
     * @return true when a timed search started; refreshComplete(filter) follows at its end
     */
    public boolean refresh(Map<String, String> filter, DeviceCallback callback) throws TException;

  }

  public static class Client implements TServiceClient, Iface {
    public static class Factory implements TServiceClientFactory<Client> {
      public Factory() {}
      public Client getClient(TProtocol prot) {
        return new Client(prot, prot);
      }
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Shared by all three methods, so successive calls from one client carry 1, 2, 3 and so on,
     * whatever their names.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException
    {
      // The reply is read into a BoolResult, but its flag is dropped, so addServiceFilter and
      // removeServiceFilter return nothing to their caller.
      call("addServiceFilter", filter, callback);
    }

    public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException
    {
      call("removeServiceFilter", filter, callback);
    }

    public boolean refresh(Map<String, String> filter, DeviceCallback callback) throws TException
    {
      return call("refresh", filter, callback).success;
    }

    /**
     * All three methods send identical argument structs and differ only in the message name.
     */
    private CallStruct.BoolResult call(String name, Map<String, String> filter, DeviceCallback callback) throws TException
    {
      CallStruct.BoolResult result = new CallStruct.BoolResult();
      CallStruct.call(iprot_, oprot_, ++seqid_, name, new filter_args(filter, callback), result);
      return result;
    }

  }
  public static class Processor<I extends Iface> implements TProcessor {
    private Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      try {
        // The name is matched exactly; any other name goes to the UNKNOWN_METHOD branch.
        boolean add = msg.name.equals("addServiceFilter");
        if (add || msg.name.equals("removeServiceFilter") || msg.name.equals("refresh")) {
          filter_args args = CallStruct.readArgs(iprot, new filter_args());
          // Only refresh sets success; add and remove reply with the result exactly as it was
          // constructed.
          CallStruct.BoolResult result = new CallStruct.BoolResult();
          if (add) {
            iface_.addServiceFilter(args.filter, args.callback);
          } else if (msg.name.equals("refresh")) {
            result.success = iface_.refresh(args.filter, args.callback);
          } else {
            iface_.removeServiceFilter(args.filter, args.callback);
          }
          CallStruct.reply(oprot, msg, result);
        } else {
          // The whole argument struct is skipped and the message ended, so the input is aligned
          // with the next message before the error reply is written.
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'"));
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
        return false;
      }
    }

  }

  /**
   * A null filter writes no field at all, so the reader keeps its filter null. An empty map is
   * written as a header with size 0 and no entries.
   */
  static void writeFilter(TProtocol oprot, Map<String, String> filter) throws TException
  {
    if (filter != null) {
      oprot.writeFieldBegin(new TField("filter", TType.MAP, (short)1));
      oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, filter.size()));
      for (Map.Entry<String, String> entry : filter.entrySet()) {
        oprot.writeString(entry.getKey());
        oprot.writeString(entry.getValue());
      }
      oprot.writeMapEnd();
      oprot.writeFieldEnd();
    }
  }

  static Map<String, String> readFilter(TProtocol iprot) throws TException
  {
    TMap map = iprot.readMapBegin();
    // Capacity is twice the count, for example 8 for 4 entries. Keys and values alternate in the
    // stream, so each key is read just before its value, and a repeated key keeps the later value.
    Map<String, String> filter = new HashMap<String, String>(2 * map.size);
    for (int i = 0; i < map.size; ++i) {
      String key = iprot.readString();
      filter.put(key, iprot.readString());
    }
    iprot.readMapEnd();
    return filter;
  }

  /** The arguments of all three calls. */
  public static final class filter_args extends CallStruct {
    public Map<String, String> filter;
    public DeviceCallback callback;

    public filter_args() {}

    public filter_args(Map<String, String> filter, DeviceCallback callback)
    {
      this.filter = filter;
      this.callback = callback;
    }

    /**
     * The filter is field 1, a map, and the callback is field 2, a struct, matching the ids that
     * writeFields uses.
     */
    protected void readField(TProtocol iprot, TField field) throws TException
    {
      if (field.id == 1 && field.type == TType.MAP) {
        this.filter = readFilter(iprot);
      } else if (field.id == 2 && field.type == TType.STRUCT) {
        this.callback = read(iprot, new DeviceCallback());
      } else {
        super.readField(iprot, field);
      }
    }

    protected void writeFields(TProtocol oprot) throws TException
    {
      // The filter field is written first, then the callback, which is left out when null.
      writeFilter(oprot, this.filter);
      writeStruct(oprot, "callback", 2, this.callback);
    }
  }

}
