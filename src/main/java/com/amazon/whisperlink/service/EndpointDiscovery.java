package com.amazon.whisperlink.service;

import java.io.Serializable;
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
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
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
      call("addServiceFilter", filter, callback);
      TProtocolUtil.skip(iprot_, TType.STRUCT);
      iprot_.readMessageEnd();
    }

    public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException
    {
      call("removeServiceFilter", filter, callback);
      TProtocolUtil.skip(iprot_, TType.STRUCT);
      iprot_.readMessageEnd();
    }

    public boolean refresh(Map<String, String> filter, DeviceCallback callback) throws TException
    {
      call("refresh", filter, callback);
      refresh_result result = new refresh_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      return result.success;
    }

    private void call(String name, Map<String, String> filter, DeviceCallback callback) throws TException
    {
      oprot_.writeMessageBegin(new TMessage(name, TMessageType.CALL, ++seqid_));
      new filter_args(filter, callback).write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();

      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      if (msg.seqid != seqid_) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, name + " failed: out of sequence response");
      }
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
        boolean add = msg.name.equals("addServiceFilter");
        if (add || msg.name.equals("removeServiceFilter") || msg.name.equals("refresh")) {
          filter_args args = new filter_args();
          args.read(iprot);
          iprot.readMessageEnd();
          refresh_result result = new refresh_result();
          if (add) {
            iface_.addServiceFilter(args.filter, args.callback);
          } else if (msg.name.equals("refresh")) {
            result.success = iface_.refresh(args.filter, args.callback);
          } else {
            iface_.removeServiceFilter(args.filter, args.callback);
          }
          oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        } else {
          TProtocolUtil.skip(iprot, TType.STRUCT);
          iprot.readMessageEnd();
          writeException(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'"));
        }
        return true;
      } catch (TProtocolException e) {
        iprot.readMessageEnd();
        writeException(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
        return false;
      }
    }

  }

  static void writeException(TProtocol oprot, TMessage msg, TApplicationException x) throws TException
  {
    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
    x.write(oprot);
    oprot.writeMessageEnd();
    oprot.getTransport().flush();
  }

  static void writeFilter(TProtocol oprot, Map<String, String> filter) throws TException
  {
    oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, filter.size()));
    for (Map.Entry<String, String> entry : filter.entrySet()) {
      oprot.writeString(entry.getKey());
      oprot.writeString(entry.getValue());
    }
    oprot.writeMapEnd();
  }

  static Map<String, String> readFilter(TProtocol iprot) throws TException
  {
    TMap map = iprot.readMapBegin();
    Map<String, String> filter = new HashMap<String, String>(2 * map.size);
    for (int i = 0; i < map.size; ++i) {
      String key = iprot.readString();
      filter.put(key, iprot.readString());
    }
    iprot.readMapEnd();
    return filter;
  }

  /** The arguments of all three calls. */
  public static final class filter_args implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("filter_args");

    private static final TField FILTER_FIELD_DESC = new TField("filter", TType.MAP, (short)1);
    private static final TField CALLBACK_FIELD_DESC = new TField("callback", TType.STRUCT, (short)2);

  public Map<String, String> filter;
  public DeviceCallback callback;


  	public filter_args() {}

  	public filter_args(
      Map<String, String> filter,
      DeviceCallback callback)
  	{
      this.filter = filter;
      this.callback = callback;
  	}

  	public void read(TProtocol iprot) throws TException
  	{
  		TField field;

  		iprot.readStructBegin();
  		while (true)
  		{
  			field = iprot.readFieldBegin();
  			if (field.type == TType.STOP) {
  				break;
  			}
  			if (field.id == 1 && field.type == TType.MAP) {
          this.filter = readFilter(iprot);
  			} else if (field.id == 2 && field.type == TType.STRUCT) {
          this.callback = new DeviceCallback();
          this.callback.read(iprot);
  			} else {
  	      TProtocolUtil.skip(iprot, field.type);
  			}
  			iprot.readFieldEnd();
  		}
  		iprot.readStructEnd();
  	}

  	public void write(TProtocol oprot) throws TException
  	{
  		oprot.writeStructBegin(STRUCT_DESC);

      if (this.filter != null) {
        oprot.writeFieldBegin(FILTER_FIELD_DESC);
        writeFilter(oprot, this.filter);
        oprot.writeFieldEnd();
      }
      if (this.callback != null) {
        oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
        this.callback.write(oprot);
        oprot.writeFieldEnd();
      }
  		oprot.writeFieldStop();
  		oprot.writeStructEnd();
  	}

  }

  /** The result of refresh; empty for the other two calls. */
  public static final class refresh_result implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("refresh_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short)0);

  public boolean success;


  	public void read(TProtocol iprot) throws TException
  	{
  		TField field;

  		iprot.readStructBegin();
  		while (true)
  		{
  			field = iprot.readFieldBegin();
  			if (field.type == TType.STOP) {
  				break;
  			}
  			if (field.id == 0 && field.type == TType.BOOL) {
          this.success = iprot.readBool();
  			} else {
  	      TProtocolUtil.skip(iprot, field.type);
  			}
  			iprot.readFieldEnd();
  		}
  		iprot.readStructEnd();
  	}

  	public void write(TProtocol oprot) throws TException
  	{
  		oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
      oprot.writeBool(this.success);
      oprot.writeFieldEnd();
  		oprot.writeFieldStop();
  		oprot.writeStructEnd();
  	}

  }

}
