package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.PositionKey;
import com.brirador.base.Security;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.basketserver.filter.ClientFilterProcessor;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.utils.Log;
import com.brirador.utils.SecurityMaster;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.server.AssignAcquireHandlerFactory;
import com.brirador.utils.server.IAssignAcquireHandler;
import com.brirador.zclasses.GroupEvent;
import com.brirador.zclasses.GroupListener;
import com.brirador.zclasses.GroupManager;
import com.aldavio.plugin.ClientSidePluginEventService;
import com.aldavio.plugin.PluginEvent;
import com.aldavio.plugin.PluginEventService;
import com.aldavio.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Delivers the JMS Messages to the Clients.
 * 
 */
public final class JMSMessageMediator implements MessageListener {
	
	private static final String CLASS_NAME = JMSMessageMediator.class.getSimpleName();
	
	private static ProcessCommandListener processCommandListener;

	/* Listen for basket filter changes and update the accept basket collection */
	class BasketFilterGroupListener implements GroupListener {
		private final String USER_ID = ZConnection.getInstance().getUserProfile().getUserId();

		public void handleGroupChange(GroupEvent groupEvent) {
			synchronized (acceptBasketIDSet) {
				String[] basketIDs = GroupManager.getInstance().getBasketsForUser(USER_ID);
				acceptBasketIDSet.clear();

				for (int i = 0; i < basketIDs.length; i++) {
					acceptBasketIDSet.add(basketIDs[i]);
				}
			}
		}
	}
	
	private static List loadMessageListenerList = Collections.synchronizedList(new ArrayList());
	private AbstractClientSideProcessor clientSideProcessor;
	private Set<Long> recievedMessageSequenceNumberSet = new LinkedHashSet<Long>();
	private static final int MESSAGE_SEQUENCE_NUMBER_CACHE_SIZE = 1000;
	
	/**
	 * This will make sure that JMS Messages are not processed until the
	 * load messages are processed.
	 */
	private boolean readyToReceiveJMSMessages;

	private static volatile JMSMessageMediator singleton;

    private GroupListener groupListener = new BasketFilterGroupListener();
    private Set acceptBasketIDSet = Collections.synchronizedSet(new HashSet());
    private static String USER_ID = null;
    
    private volatile long lastMessageSubmitTime = 0;
    private volatile long lastInboundIOISubmitTime = 0;
    private Map<String, Long> lastMessageSubmitTimes = new HashMap<String, Long>();
    private static final String LAST_MESSAGE_SUBMIT_TIME = "LAST_TRADE_MESSAGE_SUBMIT_TIME"; 
    private static final String LAST_INBOUND_IOI_SUBMIT_TIME = "LAST_INBOUND_IOI_SUBMIT_TIME";
    
    private static void ensureNoSingleton(String method) {
        if (singleton == null)
            return;

        throw new RuntimeException(method
            + "() must be invoked prior to getInstance().");
    }

	public static void setProcessCommandListener(ProcessCommandListener processCommandInterface) {
        ensureNoSingleton("setProcessCommandListener");
        processCommandListener = processCommandInterface;
	}

	public static void addLoadMessageListener(LoadMessageListener loadMessageListener) {
    	ensureNoSingleton("setLoadMessageListener");
    	loadMessageListenerList.add(loadMessageListener);
	}

    /**
     * Creates the singleton instance.
     *
     * @return The singleton instance.
     */
    public static JMSMessageMediator getInstance() {
        if (singleton == null) {
            synchronized (JMSMessageMediator.class) {
                if (singleton == null) {
                    singleton = new JMSMessageMediator();
                }
            }
        }

        return singleton;
    }
	

	 private JMSMessageMediator() {
    	 
    	 USER_ID = ZConnection.getInstance().getUserProfile().getSubId();
        
    	 if (PropertyFile.getInstance().isServer()) { 
	            Log.notice("JMSMessageMediator", "", "Registerring server for jms messages");
	            GroupManager.getInstance().addGroupListener(groupListener);
	            clientSideProcessor = IntraserverProcessor.getInstance();	
	            readyToReceiveJMSMessages = true;
         } else { 
        	GroupManager.getInstance().addGroupListener(groupListener);
        	clientSideProcessor = ClientSideProcessor.getInstance();
        	readyToReceiveJMSMessages = true;
         }
		}
	
	
	void setReadyToReceiveJMSMessages(boolean readyToReceiveJMSMessages) {
		 this.readyToReceiveJMSMessages = readyToReceiveJMSMessages;
	}
	
	public AbstractClientSideProcessor getClientSideProcessr() {
		return clientSideProcessor;
	}

	
	public Map<String, Long> getLastMessageSubmitTimes() {
		
		lastMessageSubmitTimes.put(LAST_MESSAGE_SUBMIT_TIME, lastMessageSubmitTime);
		lastMessageSubmitTimes.put(LAST_INBOUND_IOI_SUBMIT_TIME, lastInboundIOISubmitTime);
		return lastMessageSubmitTimes;
	}
	
	private boolean isMessageAlreadyRecieved(InvokeMethodMessage invokeMethodMessage) {
		
		long messageSequenceNumber = invokeMethodMessage.getMessageSequenceNumber();
		boolean returnValue = false;
        returnValue = recievedMessageSequenceNumberSet.contains(messageSequenceNumber);
        if (returnValue) {
        	Log.notice(getClass().getName(), "isMessageAlreadyRecieved()", "JMS Message has been already recieved . invokeMethodMessage : " + invokeMethodMessage);
        	return returnValue;
        }

        // Check the size and delete the first one.
        if (recievedMessageSequenceNumberSet.size() >= MESSAGE_SEQUENCE_NUMBER_CACHE_SIZE) {
        	Iterator<Long> i = recievedMessageSequenceNumberSet.iterator();
        	Long value = i.next();
        	recievedMessageSequenceNumberSet.remove(value);
        }
        recievedMessageSequenceNumberSet.add(messageSequenceNumber);        
        return returnValue;
	}
	
    public void onMessage(Message msg) {
        InvokeMethodMessage invokeMethodMessage = null;

        try {
        	String jmsmessagetype = msg.getStringProperty("jmsmessagetype");
        	if (jmsmessagetype != null && jmsmessagetype.equals("1")) { // text message
    		TextMessage textMessage = (TextMessage) msg;
    		Log.notice(CLASS_NAME, "onMessage", "TextMessage:" + textMessage.getText());
    		if (isInboundTextIOI(textMessage)) {
    			lastInboundIOISubmitTime = System.currentTimeMillis();
    			process(textMessage);
    			lastInboundIOISubmitTime = 0;
    		} else {
    			lastMessageSubmitTime = System.currentTimeMillis();
    			process(textMessage);    
    			lastMessageSubmitTime = 0;
    		}
    		return;
         }
        	ObjectMessage message = (ObjectMessage) msg;
            invokeMethodMessage = (InvokeMethodMessage) message.getObject();

            // Until ready, only load messages (method ID 68) are processed.
            if (!readyToReceiveJMSMessages && invokeMethodMessage.getMethodID() != 68) {
               return;
            }
            
            if (isMessageAlreadyRecieved(invokeMethodMessage)) {
            	return;
            }
            
            if(!ClientFilterProcessor.processFromClientSide(invokeMethodMessage,USER_ID)){
                return;	
            }
            
            	if (clientSideProcessor.getState() == 0 && invokeMethodMessage.getMethodID() != 68) {
            		return;
            	}
            	
            	if (isInboundIOI(invokeMethodMessage)) {
            		lastInboundIOISubmitTime = System.currentTimeMillis();
            		process(invokeMethodMessage);
                	lastInboundIOISubmitTime = 0;
                	
            	} else {
            		lastMessageSubmitTime = System.currentTimeMillis();
            		process(invokeMethodMessage);
                	lastMessageSubmitTime = 0;
                	
            	}
        
        } catch (Throwable t) {
            if (invokeMethodMessage != null) {
                Log.notice("JMSMessageMediator", "onMessage",
                    "The following exception is caused by the method:" +
                    invokeMethodMessage.getMethodID());
            }

            Log.error("JMSMessageMediator", "onMessage", t);
        }
    }
    
    private boolean isInboundIOI(InvokeMethodMessage invokeMethodMessage) {
    	boolean isIOI = false;
    	
    	if (invokeMethodMessage.getMethodID() == 67) {
			final Object[] args = invokeMethodMessage.getArguments();
			if (args[0] != null && args[0] instanceof MessageBean) {
				isIOI = ((MessageBean)args[0]).getMessageType() == 5;
			}
		}
    	
    	return isIOI;
    }
    
    private boolean isInboundTextIOI(TextMessage textMessage) throws JMSException {
    	return textMessage.getShortProperty("fixmessagetype") == 5 &&
    		textMessage.getIntProperty("direction") == 2;
    }

    private void process(final InvokeMethodMessage invokeMethodMessage)
        throws Throwable {

        final Object[] args = invokeMethodMessage.getArguments();
        
        // Dispatch by the method ID carried in the message.
        switch (invokeMethodMessage.getMethodID()) {
            case 0:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0], 
                    new Command() {
                        public void execute() throws Throwable {
                            clientSideProcessor.processBasket((Basket) args[0]);
                        }
                    });

                break;

            case 1:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                        public void execute() throws Throwable {
                            clientSideProcessor.processWave((Wave) args[0]);
                        }
                    });

                break;

            case 2:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                        public void execute() throws Throwable {
                            clientSideProcessor.processWave((Wave[]) args[0]);
                        }
                    });

                break;

            case 3:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
						public void execute() throws Throwable {
                            clientSideProcessor.basketSymbolAdded((String) args[0],
                                (BasketSymbolStatus) args[1], (String) args[2]);
                        }					
                    });

                break;

            case 4:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketSymbolAdded((String) args[0],
                                (BasketSymbolStatus[]) args[1], (String) args[2]);
                        }					
                    });

                break;

            case 5:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketSymbolDeleted((String) args[0],
                                (String)args[1], (String) args[2]);
                        }					
                    });

                break;

            case 6:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketSymbolDeleted((String) args[0],
                                (String[])args[1], (String) args[2]);
                        }					
                    });

                break;

            case 7:
                processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketDeleted((String) args[0],
                                ((Boolean) args[1]).booleanValue());
                        }					
                    });

                break;

            case 8:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketEdited((String) args[0],
                                (EditBasket) args[1], (String) args[2]);
                        }					
                    });

                break;

            case 9:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                    		String basketid = (String)args[0];
                    		EditBSS editBSS = (EditBSS)args[1];
                    		String subid = (String)args[3];
                            clientSideProcessor.basketSymbolEdited(basketid, editBSS,
                                (String) args[2]);
                            if (editBSS.containsKey("k")) {
                    			IAssignAcquireHandler assignAcquire = AssignAcquireHandlerFactory.getAssignAcquireHandler();
                    			if (assignAcquire != null) 
                    				assignAcquire.symbolsAquired(subid, basketid, new EditBSS[] {editBSS});
                    			else
                    				Log.error(getClass().getName(), "process:basketSymbolEdited", "Assign acquire listener instance is not found!");
                    			}
                        }					
                    });

                break;

            case 10:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                    		String basketid = (String)args[0];
                    		EditBSS[] editBSS = (EditBSS[])args[1];
                    		String subid = (String)args[3];
                            clientSideProcessor.basketSymbolEdited(basketid, editBSS,
                                (String) args[2]);
                            if (editBSS[0].containsKey("k")) {
                    			IAssignAcquireHandler assignAcquire = AssignAcquireHandlerFactory.getAssignAcquireHandler();
                    			if (assignAcquire != null) 
                    				assignAcquire.symbolsAquired(subid,basketid, editBSS);
                    			else
                    				Log.error(getClass().getName(), "process:basketSymbolEdited2", "Assign acquire handler instance not found!");	
                            }
                        }					
                    });

                break;

            case 11:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[1],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.processOpeningPosition((String) args[0],
                                (Position[]) args[1]);
                        }					
                    });

                break;
                
            case 12:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[1],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.openingPositionEdited((String) args[0],
                                (EditPosition[]) args[1]);
                        }					
                    });
                break;

            case 13:
                final PositionKey[] positionKeys = (PositionKey[]) args[1];
            
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), positionKeys,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.openingPositionDeleted((String) args[0],
                                positionKeys);
                        }					
                    });
                break;

            case 32:
                clientSideProcessor.notify((String) args[0]);

                break;

            case 43:
                clientSideProcessor.notify((String) args[0]);

                break;

            case 31:
            	
            	clientSideProcessor.processInboundTicket((Ticket[]) args[0]);

                break;

            case 33:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.processObject(args[0]);
                        }					
                    });

                break;

            case 50:
                clientSideProcessor.statusChanged((IFixConnectionStatus) args[0]);

                break;

            case 35:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
							if (args[0] != null)
							clientSideProcessor.processCollections(
							(Basket[]) args[0],
							(Ticket[]) args[1],
							(Position[]) args[2],
							(IOI[]) args[3]);
		                }					
                    });
                readyToReceiveJMSMessages = true;
                break;
                
            case 44:
                processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.basketDeleted((String[]) args[0],
                                ((Boolean) args[1]).booleanValue());
                        }					
                    });

                break;

            case 45:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.processBasket((Basket[]) args[0]);
                        }					
                    });

                break;

            case 66: 
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                    new Command() {
                    	public void execute() throws Throwable {
                            clientSideProcessor.processOutboundMessages((MessageBean) args[0]);
                        }					
                    });
                break;

            case 67:    
            	processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                new Command() {
                   
                    public void execute() throws Throwable {              	
                       clientSideProcessor.processInboundMessages((MessageBean) args[0]);
                    }
                });

            	break;
            
            case 47: 
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[2],
                new Command() {
                public void execute() throws Throwable {
                    clientSideProcessor.basketAllocationAccountAdded((String)args[0], (String)args[1], 
                    (AllocationAccount)args[2]);
                }
             });
             break;
             
            case 48:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                new Command() {
                public void execute() throws Throwable {
                    clientSideProcessor.basketAllocationAccountEdited((String)args[0], (String)args[1], 
                          (AllocationAccount)args[2]);
                }
                });
             break;
             
             case 49:
             processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
             	new Command() {
             		public void execute() throws Throwable {
                    clientSideProcessor.basketAllocationAccountsDeleted((String)args[0], (String)args[1], 
                          (List)args[2]);
             		}
                 });
             	break;
             	
             case 52:
                 processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                     new Command() {
                     	public void execute() throws Throwable {
                             clientSideProcessor.requestCollections((Map) args[0]);
                         }					
                     });

                 break;
                 
             case 70: 
                 processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(), args[0],
                     new Command() {
                     	public void execute() throws Throwable {
                             clientSideProcessor.inboundOrdersArchived((List) args[0]);
                         }					
                     });

                 break;
                 
             case 72:
            	 processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                         new Command() {
                         	public void execute() throws Throwable {
                                 clientSideProcessor.processUnarchivedIndividualOrders((List) args[0], (List)args[1]);
                             }					
                         });
            	 break;
            	 
             case 53:
            	 processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                         new Command() {
                         	public void execute() throws Throwable {
                                 clientSideProcessor.inboundOrdersDeleted((String[]) args[0]);
                             }					
                         });
            	 break;
             
             case 56:
            	 clientSideProcessor.notifyValidatorResult((ValidatorResult)args[0], (Short)args[1]);
            	 break;
            	 
             case 54:
            	 for (int i=0; i < args.length; i++) {
                       InvokeMethodMessage imm = (InvokeMethodMessage)args[i];
                       process(imm);
            	 }
            	 break;
            	 
             case 55: {
            	 int msgnum = (Integer) args[0];
            	 clientSideProcessor.processObject(new int[] {msgnum});
            	 break;
             }
            	 
            case 57:
                processCommandListener.processCommand(invokeMethodMessage.getCallerID(), args[0],
                    new Command() {
                    	public void execute() throws Throwable {
                    		clientSideProcessor.unCommitWave((String) args[0], (String) args[1]);
                        }					
                    });

                break;
              			 
            case 58:
            	clientSideProcessor.tradeMonitorStatusUpdate((TradeMonitorStatusMessage)args[0]);
            	break;
            
            case 64:
            	clientSideProcessor.systemHealthStatusUpdate((Integer)args[0],(Map) args[1]);
            	break;  

            case 71:
            	processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                        new Command() {
                        	public void execute() throws Throwable {
                        		clientSideProcessor.waveEdited((String)args[0], (String)args[1], (EditWave)args[2]);
                            }					
                        });
            	break;
            	
            case 69:
            	processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                        new Command() {
                        	public void execute() throws Throwable {
                        		clientSideProcessor.waveSymbolEdited((String)args[0], (String)args[1], (EditWSS[])args[2]);
                            }					
                        });
            	break;  
            	
            case 75:
            	processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                        new Command() {
                        	public void execute() throws Throwable {
                        		clientSideProcessor.editMessages((EditMessage[])args[0]);
                            }					
                        });
            	break; 
            	
            case 76:
            	clientSideProcessor.handleServerStatusEvent((ServerStatusEvent)args[0]);
            	break;
            	
            case 81:
            	processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(), args[0],
                        new Command() {
                            public void execute() throws Throwable {
                                clientSideProcessor.unsolicitedMessageDeleted((Execution[]) args[0]);
                            }					
                        });
            	break;
            	
            case 78:
            	IOI[] iois = getIOIs((String[]) args[0]);
            	processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(), iois,
                        new Command() {
                            public void execute() throws Throwable {
                                clientSideProcessor.ioiDeleted(iois);
                            }					
                        });
            	break;
            	
            case 80:
            	processCommandListener.processCommandNotifyFirst(invokeMethodMessage.getCallerID(),null,
                        new Command() {
                            public void execute() throws Throwable {
                                clientSideProcessor.ioiDeleted();
                            }					
                        });
            	break;

            case 73:
            	clientSideProcessor.secondaryServerStatusChanged((Integer)args[0],(String) args[1]);
            	break;
            	
            case 68:	
            	processCommandListener.processCommand(invokeMethodMessage.getCallerID(), null,
                        new Command() {
                            public void execute() throws Throwable {
                            	LoadMessage loadMessage = (LoadMessage) args[0];
                            	if (loadMessage.getType() == 6) {
                            		GroupManager.getInstance().setGroupManagerData(loadMessage.getGroupManagerData());
                            	}
                            	
            					for (int i=0, end=loadMessageListenerList.size(); i < end; i++) 
            						((LoadMessageListener)loadMessageListenerList.get(i)).processLoadMessage(loadMessage);
            				}					
                        });
            	
            	break;
            	
            case 77:	
            	if (PropertyFile.getInstance().isServer()) {
            		JMSSource.getInstance().notifyEndOfQueue();
            	}
            	break;

            case 79:
                PluginEventService service = PluginManager.getInstance().getPluginService();
                PluginEvent event = (PluginEvent)args[0];
                Log.info(getClass().getName(), "process", "Plugin Event Received : "+event.getPluginName()+":"+event.getTargetUserIds());
                if (service instanceof ClientSidePluginEventService) {
                    ClientSidePluginEventService clientService = (ClientSidePluginEventService) service;
                    clientService.pluginEventReceived(event);
                }
                break;  
                
            case 86: {
            	String[] ticketID = (String[]) args[0];
            	clientSideProcessor.processFlushOnTicket(ticketID);
            	break;
            }
                
            case 74: {
                Security[] symbols = (Security[]) args[0];
                Boolean reRegisterForQuotes = (Boolean) args[1];
                Log.notice("JMSMessageMediator", "OnMessage", " fireSecurityCacheUpdated is called "+ Arrays.asList(symbols) +" "+reRegisterForQuotes);
                SecurityMaster.getInstance().fireSecurityCacheUpdated(symbols, reRegisterForQuotes);
                break;
            }
            
            case 82: {
                String[] symbolsToRemvoe = (String[]) args[0];
                Log.notice("JMSMessageMediator", "OnMessage", "fireRemoveSymbols is called "+ Arrays.asList(symbolsToRemvoe));
                SecurityMaster.getInstance().fireRemoveSymbols(symbolsToRemvoe);
                break;
            }
            
            case 83: {
                Security[] symbolsAdded = (Security[]) args[0];
                Log.notice("JMSMessageMediator", "OnMessage", "fireAddSymbols is called "+ Arrays.asList(symbolsAdded));
                SecurityMaster.getInstance().fireAddSymbols(symbolsAdded);
                break;
            }
            
            case 84: {
                String[] symbolsToFlush = (String[]) args[0];
                if (symbolsToFlush == null)
                    Log.notice("JMSMessageMediator", "OnMessage", "fireFlushSymbols is called to flush the entire cache");
                else
                    Log.notice("JMSMessageMediator", "OnMessage", "fireFlushSymbols is called "+ Arrays.asList(symbolsToFlush));
                SecurityMaster.getInstance().fireFlushSymbols(symbolsToFlush);
                break;
            }
            
            case 85: {
                Security[] symbolsEdited = (Security[]) args[0];
                Log.notice("JMSMessageMediator", "OnMessage", "fireEditSymbols is called "+ Arrays.asList(symbolsEdited));
                SecurityMaster.getInstance().fireEditSymbols(symbolsEdited);
                break;
            }
            
            default:
                Log.info("JMSMessageMediator", "OnMessage",
                    "Unknown mehtod ID:" + invokeMethodMessage.getMethodID());
                throw new RuntimeException("Unknown method ID: " +
                    invokeMethodMessage.getMethodID());
        }
    }
    
    private IOI[] getIOIs(String[] ioiKeys) {
		List<IOI> ioiList = new ArrayList<IOI>();
		IndicationCollection ioiCollection = ZConnection.getIndicationStore();
		IOI ioi = null;
		
		for (String key: ioiKeys) {
			ioi = (IOI)ioiCollection.get(key);
			if (ioi == null) {
				Log.error(CLASS_NAME, "getIOIs", "IOI not found for key : "+key);
			} else {
				ioiList.add(ioi);
			}
		}
		
		return ioiList.toArray(new IOI[ioiList.size()]);
	}
    
    private void process(final TextMessage textMessage) throws Throwable {
    	// direction 2 is inbound, 1 is outbound
    	if (textMessage.getIntProperty("direction") == 2) {
    		processCommandListener.processCommand(textMessage.getStringProperty("callerid"), null,
                    new Command() {
                        public void execute() throws Throwable {
                        	switch(textMessage.getShortProperty("fixmessagetype")) {
                				case 1: { 
                					ZOrder order = new ZOrder(textMessage.getText(),"\u0001");
                					order.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(order);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 1, messageList));
                					break;
                				}
                				case 2: {  
                					Execution exec = new Execution(textMessage.getText(),"\u0001");
                					exec.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(exec);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 2, messageList));
                					break;
                				}                 
                				case 3: {  
                					OrderCancel oc = new OrderCancel(textMessage.getText(),"\u0001");
                					oc.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(oc);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 3, messageList));
                					break;
                				}                 
                				case 4: { 
                					OrderStatus os = new OrderStatus(textMessage.getText(),"\u0001");
                					os.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(os);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 4, messageList));
                					break;
                				}    
                				case 5: { 
                					IOI ioi = new IOI(textMessage.getText(),"\u0001");
                					ioi.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(ioi);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 5, messageList));
                					break;
                				}              
                				case 6: {  
                					CancelReject cr = new CancelReject(textMessage.getText(),"\u0001");
                					cr.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(cr);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 6, messageList));
                					break;
                				}   
                				case 7: {  
                					OrderReplace or = new OrderReplace(textMessage.getText(),"\u0001");
                					or.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(or);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 7, messageList));
                					break;
                				}
                				case 22: {  
                					DKTrade dk = new DKTrade(textMessage.getText(),"\u0001");
                					dk.TicketID = textMessage.getStringProperty("ticketid");
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(dk);
                					clientSideProcessor.processInboundMessages(new MessageBean((short) 22, messageList));
                					break;
                				} 
                				default:
                					break;
                        	}
            			}					
                    });   
    	} else if (textMessage.getIntProperty("direction") == 1) {
    		processCommandListener.processCommand(textMessage.getStringProperty("callerid"), null,
                    new Command() {
                        public void execute() throws Throwable {
                        	switch(textMessage.getShortProperty("fixmessagetype")) {
                				case 1: { 
                					ZOrder order = new ZOrder(textMessage.getText(),"\u0001");
                					order.TicketID = textMessage.getStringProperty("ticketid");
                					order.setBasketID(textMessage.getStringProperty("basketid"));
                					order.setWaveID(textMessage.getStringProperty("waveid"));
                					order.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(order);
                					MessageBean messageBean = new MessageBean(order.getBasketID(), order.getWaveID(),(short) 1, messageList,textMessage.getIntProperty("waveaction"),textMessage.getIntProperty("wavetype"));
                					messageBean.setNoOfBaskets(textMessage.getDoubleProperty("noofbasekts"));
                					messageBean.setNoOfDeltas(textMessage.getIntProperty("noofdeltas"));
                					clientSideProcessor.processOutboundMessages(messageBean);
                					break;
                				}
                				case 2: {  
                					Execution exec = new Execution(textMessage.getText(),"\u0001");
                					exec.TicketID = textMessage.getStringProperty("ticketid");
                					exec.setBasketID(textMessage.getStringProperty("basketid"));
                					exec.setWaveID(textMessage.getStringProperty("waveid"));
                					exec.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(exec);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 2, messageList));
                					break;
                				}                 
                				case 3: {  
                					OrderCancel oc = new OrderCancel(textMessage.getText(),"\u0001");
                					oc.TicketID = textMessage.getStringProperty("ticketid");
                					oc.setBasketID(textMessage.getStringProperty("basketid"));
                					oc.setWaveID(textMessage.getStringProperty("waveid"));
                					oc.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(oc);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 3, messageList));
                					break;
                				}                 
                				case 4: { 
                					OrderStatus os = new OrderStatus(textMessage.getText(),"\u0001");
                					os.TicketID = textMessage.getStringProperty("ticketid");
                					os.setBasketID(textMessage.getStringProperty("basketid"));
                					os.setWaveID(textMessage.getStringProperty("waveid"));
                					os.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(os);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 4, messageList));
                					break;
                				}    
                				case 5: { 
                					IOI ioi = new IOI(textMessage.getText(),"\u0001");
                					ioi.TicketID = textMessage.getStringProperty("ticketid");
                					ioi.setBasketID(textMessage.getStringProperty("basketid"));
                					ioi.setWaveID(textMessage.getStringProperty("waveid"));
                					ioi.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(ioi);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 5, messageList));
                					break;
                				}              
                				case 6: {  
                					CancelReject cr = new CancelReject(textMessage.getText(),"\u0001");
                					cr.TicketID = textMessage.getStringProperty("ticketid");
                					cr.setBasketID(textMessage.getStringProperty("basketid"));
                					cr.setWaveID(textMessage.getStringProperty("waveid"));
                					cr.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(cr);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 6, messageList));
                					break;
                				}   
                				case 7: {  
                					OrderReplace or = new OrderReplace(textMessage.getText(),"\u0001");
                					or.TicketID = textMessage.getStringProperty("ticketid");
                					or.setBasketID(textMessage.getStringProperty("basketid"));
                					or.setWaveID(textMessage.getStringProperty("waveid"));
                					or.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(or);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 7, messageList));
                					break;
                				}
                				case 22: {  
                					DKTrade dk = new DKTrade(textMessage.getText(),"\u0001");
                					dk.TicketID = textMessage.getStringProperty("ticketid");
                					dk.setBasketID(textMessage.getStringProperty("basketid"));
                					dk.setWaveID(textMessage.getStringProperty("waveid"));
                					dk.setDestinationName(textMessage.getStringProperty("destination"));
                					ArrayList<com.brirador.message.Message> messageList = new ArrayList<com.brirador.message.Message>();
                					messageList.add(dk);
                					clientSideProcessor.processOutboundMessages(new MessageBean((short) 22, messageList));
                					break;
                				} 
                				default:
                					break;
                        	}
            			}					
                    });
    	}
    }

}
