/*
 * Generates Graphviz dot text for a state machine: drawElements emits node and cluster statements,
 * drawTransitions emits one edge per external event, and graphHeader supplies graph-wide
 * attributes. drawElements walks a list of states and dispatches on kind (choice, initial, final,
 * composite, orthogonal or plain), recursing into nested states and into the choices attached to a
 * state. Composite states become subgraphs named "cluster"+name, and orthogonal states become one
 * HTML-table node whose non-empty regions are each rendered by a separate dot run and embedded as
 * images. Node ids use a "struct" or "structDefault" prefix, and the edges in drawTransitions
 * refer to ids and cluster names built the same way, so the two methods must change together.
 * Highlighting needs both membership in the active set and a mode other than NOTHING, and that
 * mode is the only state the instance keeps.
 */
package statediagram.dot;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import codegen.Config;
import statediagram.drawing.Drawer;
import statediagram.drawing.Drawing;
import statediagram.drawing.Drawing.DrawMode;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.Event;
import statediagram.model.NestedStateMachine;
import statediagram.model.State;
import statediagram.model.StateMachine;
import statediagram.settings.Settings;
import statediagram.simulator.ImageRenderer;
import statediagram.simulator.json.StateWithCoordinates;

//--------------------------------------------------------------------------------------
// Draw elements using graphviz' dot language
//--------------------------------------------------------------------------------------

public class DotDrawer extends AbstractDotDrawer implements Drawer {
	
	/**
	 * Starts in SIMULATION, so highlighting works until setMode switches to NOTHING.
	 */
	private DrawMode mode = DrawMode.SIMULATION;

	@Override
	public void setMode(DrawMode mode) {
		// Read through isActive by every node and edge builder on each later call, so a change
		// affects the next output.
		this.mode = mode;
	}
	
	@Override
	public boolean isActive() {
		// Only NOTHING turns highlighting off; SELECTED_STATE and SIMULATION both count as active.
		return this.mode != DrawMode.NOTHING;
	}
	
	/**
	 * Returns a note node plus a dashed, arrowless edge to its state, or "" when the state has no
	 * note or Config hides notes; any exception while building is swallowed and also yields "".
	 */
	private String stateNote(State state, StateMachine stateMachine) {

		// Stays "" unless every append below succeeds, because the text is copied out only after
		// the last step.
		String str = "";

        if (state.hasNote() && Config.instance().showNotes()) {
            try {
                StringWriter outputNote = new StringWriter();

                // Each setting is wrapped in double quotes so dot accepts values with spaces or a
                // leading '#'.
                String fontSize = "\""+Config.instance().getNoteFontSize()+"\"";
                String fontName = "\""+Config.instance().getNoteFontName()+"\"";
                String fontColor = "\""+ Config.instance().getNoteFontColor()+"\"";
                String noteColor = "\""+Config.instance().getNoteBorderColor()+"\"";

                // Only set for composite states, which are drawn as clusters rather than as a
                // single node.
                State parent = null;
                // A composite note is named after the parent state, or "Default"+name when there
                // is none. For a top-level composite "Run" this gives structDefaultRunNote linked
                // to structDefaultRun, with lhead=clusterRun so dot clips the line at the cluster
                // border.
                if (state.isComposite()) {
                    parent = stateMachine.getParent(state);
                    // A null parent from getParent is the top-level case and falls back to the
                    // Default id.
                    String parentName = parent == null ? "Default"+state.getName() : parent.getName();

                    outputNote.append("\n");
                    outputNote.append("struct"+parentName+"Note [shape=note, fillcolor=\""+Config.instance().getNoteFillColor()+"\" style=filled , label=<" + escape(state.getNote()) + "> fontname="+fontName+" fontsize="+fontSize+" fontcolor="+fontColor+" color="+noteColor+" ]; \n");
                    // draw dashed line between state and note
                    outputNote.append("struct"+parentName+"Note" + " -> " + "struct"+parentName+"[color="+noteColor+", style=dashed, arrowhead=none, penwidth=1 lhead=cluster" + state.getName() + "];\n");
                } else {
                    // A plain state's note is named struct<name>Note and points straight at
                    // struct<name>, with no clipping.
                    outputNote.append("\n");
                    outputNote.append("struct"+state.getName()+"Note [shape=note, fillcolor=\""+Config.instance().getNoteFillColor()+"\" style=filled , label=<" + escape(state.getNote()) + "> fontname="+fontName+" fontsize="+fontSize+" fontcolor="+fontColor+" color="+noteColor+" ]; \n");
                    // draw dashed line between state and note
                    outputNote.append("struct"+state.getName()+"Note" + " -> " + "struct"+state.getName()+"[color="+noteColor+", style=dashed, arrowhead=none, penwidth=1];\n");
                }

                // Copied out only once both statements are complete, so a failure part way leaves
                // the result "".
                str = outputNote.toString();
            } catch (Exception e) {
            }
		}

		return str;
	}

	//----------------------------------------------------------------------------------------------
	// Drawing commands based on the SD
	//----------------------------------------------------------------------------------------------

	@Override
	public String drawElements(StateMachine stateMachine, List<State> states, Set<State> activeStates, List<Event> events,
							   Settings settings, State regionOwner, List<StateWithCoordinates> coord) {

        // All text goes into one buffer; nested composites and choice lists are drawn by recursive
        // calls whose results are appended in place, so the dot clusters nest the same way as the
        // states.
        StringWriter output = new StringWriter();
		
        // These holders are declared once outside the loop; the plain-state branch resets
        // eventinner and returnSymbol and reassigns entry, exit and script for each state before
        // use.
        String returnSymbol = "";
		String entry = null;
		String exit = null;
    	String script = null;
    	String eventinner = "";

        // Wrap width for action texts and inner-event rows, read once per call.
        int lineWidth = Config.instance().getLineWidth();
        
        for (State state : states) {
            // special handling for Choice points
            if (state instanceof Choice) {

            	// Tested before isInitial and isFinal, so any Choice is always drawn as a diamond.
            	output.append(choiceNode(activeStates, state));

            } else if (state.isInitial()) {

                String color = "";
            	   
                // Fill turns blue only if the state is in activeStates and the mode is not
                // NOTHING.
                if (isHighlighted(state,activeStates) && isActive()) {
                	color = "fillcolor=blue,";
                } else {
                	color = "fillcolor=black,";
                }
            	
                // A single space is shown when the history is neither deep nor shallow; deep is
                // tested first.
                String symbol = " ";
                if (state.getHistory().isDeepHistory())
                	symbol = "(H*)";
                else if (state.getHistory().isShallowHistory())
                	symbol = "(H)";

                // The id comes from the history's name, not the state's own name; drawTransitions
                // builds initial-state edge tails as "structDefault"+history name, so both must
                // agree. The 3x3 table gives compass ports NW..SE that event source and target
                // ports can name.
                output.append("structDefault"+ state.getHistory().getName() + "[shape=circle, fontsize=8, height=0.3, width=0.3, fixedsize=true, "+fontName()+ ", fontcolor=white,"+ color + "  style=filled label=< <TABLE BORDER=\"0\">");
                output.append("<TR><TD PORT=\"NW\"></TD> <TD PORT=\"N\"></TD> <TD PORT=\"NE\"></TD></TR>");
                output.append("<TR><TD PORT=\"W\"> </TD> <TD BORDER=\"0\" ALIGN=\"CENTER\"> <FONT COLOR=\"white\">" + symbol + "</FONT>  </TD> <TD PORT=\"E\"></TD></TR>");
                output.append("<TR><TD PORT=\"SW\"></TD><TD PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>");
                output.append("</TABLE> >];");

                // Choices attached to the initial state are emitted right after it, at the same
                // nesting level.
                List<Choice> choices = stateMachine.getChoices(state);
               	for (Choice c :choices)
               		output.append(choiceNode(activeStates, c));

           } else  if (state.isFinal()) {
            	
               // Note, then an xlabel node, then a second statement for the same id. In dot a
               // later statement for an existing node merges its attributes, so the blue or black
               // filled doublecircle and empty label here apply on top of finalStateNode's.
               output.append(stateNote(state,stateMachine));
               output.append(finalStateNode(activeStates, state));

              	if (isHighlighted(state,activeStates) && isActive()) {
                	output.append("struct" + nodeId(state) + "[label=< >,shape=doublecircle, width=0.4, " + fontName() + ", fillcolor=blue,fixedsize=true, height=0.2, width=0.2, style=filled];\n");            		
                }  else {
                	output.append("struct" + nodeId(state) + "[label=< >,shape=doublecircle, width=0.4, " + fontName() + ", fillcolor=black, fixedsize=true, height=0.2, width=0.2, style=filled];\n");                   		                    		
                }  
               
            } else {

                // start with possible notes
                output.append(stateNote(state,stateMachine));

                // rank=same keeps the state and its peer on one rank, a row in TB layout or a
                // column in LR layout.
                if (state.hasRankPeer()) {
                    output.append("{rank = same ; " + "struct" + nodeId(state) + ";" + "struct" + state.getRankPeer() + ";" + "}\n");
                }

                // entry, exit and script are set for every state; the hasEntry, hasDo and hasExit
                // checks control whether they are printed.
                eventinner = "";
	            // Computed for every state; the hasEntry, hasDo and hasExit checks in the label
	            // builders decide which are printed.
	            entry = actionsText(state.getEntryAction(),lineWidth);
	            exit  = actionsText(state.getExitAction(),lineWidth);
	            script= actionsText(state.getDoAction(),lineWidth);
                // eventinner collects one table row per internal event whose source id equals this
                // state's id; with the Config switch off it stays "", so no inner-event rows reach
                // the labels.
                if (Config.instance().showInnerEvents()) {
	
	                for (Event event:events) {
	                	// Events leaving other states and external events of this state are
	                	// skipped here; the latter become edges in drawTransitions.
	                	if (event.getSource().equals(state.getId()) && event.isInternal())
	                		if (isHighlighted(state,activeStates) && isActive()) {
	                			eventinner+="<TR><TD ALIGN=\"text\" COLSPAN=\"3\">Inner Event:"+"<br ALIGN=\"LEFT\"/>"+"<font color=\"blue\">"+escape(wrap(event.toString(),lineWidth))+" </font>"+"<br ALIGN=\"LEFT\"/></TD></TR>";
	                		} else {
	                			eventinner+="<TR><TD ALIGN=\"text\" COLSPAN=\"3\">Inner Event:"+"<br ALIGN=\"LEFT\"/>"+"<font color=\"black\">"+escape(wrap(event.toString(),lineWidth))+" </font>"+"<br ALIGN=\"LEFT\"/></TD></TR>";
	                		}
	                }
                }

                // shallow/deep history symbol
                returnSymbol="";
                // Deep is tested after shallow, so when both are set the label shows (H*).
                if (state.isShallowHistory())
                	returnSymbol="(H)";
                if (state.isDeepHistory())
                	returnSymbol="(H*)";

                // Composite states become a dot subgraph whose border is the state outline.
                if (state.isComposite()) {
                	                
                	String color ="";
                	// Without a color the style is just rounded; with one it becomes the quoted
                	// list "filled,rounded", since a comma-separated style must be quoted in dot.
                	String extra ="rounded";
        		
                	if (state.hasColor()) {
                		// getColor is used without '#', which is added here; a color of ffcc00
                		// gives fillcolor="#ffcc00".
                		color=" fillcolor=\""+"#"+state.getColor()+"\"";
                		color+=" ";
                		extra="\"filled,rounded\"";
                	}

                    List <State> choices= new ArrayList<State>();
            		choices.addAll(stateMachine.getChoices(state));
            		// Choices of the composite are appended before the subgraph opens, so they are
            		// placed in the enclosing graph, not inside the cluster.
            		output.append(drawElements(stateMachine, choices, activeStates, events, settings, regionOwner, coord));
            		choices.clear();

            		// The "cluster" prefix makes dot draw the subgraph as a box, and lhead/ltail
            		// in drawTransitions name clusters with this same "cluster"+name.
            		output.append("subgraph "+ "\"cluster" + state.getName() + "\"" + "{" + fontName() + "; fontsize=8\n");// CLUSTER /1
            		// Border goes red when highlighted and black otherwise; the fill part is the
            		// same in both branches.
            		if (isHighlighted(state,activeStates) && isActive()) {
            			output.append("color=red;style="+extra+";"+color+"\n");
					} else {
						output.append("color=black; style="+extra+";"+color+"\n");
					}
                    // simpleStateLabel returns a graph-level label statement ending with ';',
                    // which suits the inside of a subgraph.
                    output.append(simpleStateLabel(state,returnSymbol,entry,script,exit,eventinner));
                    List <State>nestedStates= new ArrayList<State>();
                    nestedStates.addAll(state.getNestedStates());
            		// Recursion draws the children inside the open cluster, so deeper composites
            		// become nested clusters.
            		output.append(drawElements(stateMachine, nestedStates, activeStates, events, settings, regionOwner, coord));
                    // Closes the cluster opened above; every append between the open and this
                    // close belongs to this state.
                    output.append("};\n");// CLUSTER \1

                } else if (state.isOrthogonal()) {

                	// Fetched now but drawn only after the table node is closed, so they end up
                	// outside it.
                	List <Choice> choices = stateMachine.getChoices(state);

        			String color ="";                	
                	// Here highlighting changes only the border color; the fill comes from the
                	// state's own color.
                	if (isHighlighted(state,activeStates) && isActive()) {
                    	color=" color=red, ";
    				} else {
                    	color=" color=black, ";
    				}               		
                    
                	String fillcolor = "";
            		String extra = "";
            		
            		// Fill and the "filled, rounded" style are added only when the state has its
            		// own color.
            		if (state.hasColor()) {
            			fillcolor=" fillcolor=\""+"#"+state.getColor()+"\" ";
                		extra=" style=\"filled, rounded\"";
            		}
                	
            		// The header and footer rows have a W/NW/SW cell and an E/NE/SE cell around
            		// the regions, so full-width rows span regionCount+2 columns.
            		// For example, with 3 regions the entry rows use COLSPAN=5 and the name row
            		// uses COLSPAN=3.
            		int regionCount = state.getRegions().size();
                	
                    // The whole orthogonal state is one node whose label is an HTML table with no
                    // outer shape.
                    output.append("\n");
                    output.append("struct"+nodeId(state) + "[" + fontName() + extra+fillcolor+", fontsize=8, shape=\"none\",  margin=\"0\", "+color+"label=<\n");
                    // Cell padding is also regionCount+2, so 3 regions pad each cell by 5.
                    output.append(" <TABLE STYLE=\"rounded\" CELLSPACING=\"0\" CELLBORDER=\"0\" CELLPADDING=\"" + (regionCount+2) + "\">\n");
                    // The name cell spans all region columns between the NW and NE port cells.
                    output.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\" COLSPAN=\""+regionCount+"\">"+state.getName()+returnSymbol + "</TD><TD PORT=\"NE\"></TD></TR>\n");

                    output.append("<HR/>\n");

                    // Each action row spans regionCount+2 columns, the full width of the table.
                    if (state.hasEntry()) {// entry
                    	output.append("<TR><TD COLSPAN=\""+(regionCount+2)+"\" ALIGN=\"LEFT\">Entry:<br ALIGN=\"LEFT\"/>"+escape(entry)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
                    }
                    if (state.hasDo()) {  // do script
                    	output.append("<TR><TD COLSPAN=\""+(regionCount+2)+"\" ALIGN=\"LEFT\">Do:<br ALIGN=\"LEFT\"/>"+escape(script)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
                    }
                    if (state.hasExit()) {// exit
                    	output.append("<TR><TD COLSPAN=\""+(regionCount+2)+"\" ALIGN=\"LEFT\">Exit:<br ALIGN=\"LEFT\"/>"+escape(exit)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
                    }
                    
                    // Every internal event whose source is this state adds a full-width row here,
                    // in plain text.
                    for (Event event:events) {// inner events
	                	if (event.getSource().equals(state.getId()) && event.isInternal())                    
	                		output.append("<TR><TD COLSPAN=\""+(regionCount+2)+"\" ALIGN=\"LEFT\">Inner Event:<br ALIGN=\"LEFT\"/>"+escape(wrap(event.toString(),lineWidth))+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
	                }
                    // A second rule closes the action block only when that block has content.
                    if (state.hasEntry() || state.hasDo() || state.hasExit() || !eventinner.isEmpty()) {
                    	output.append("<HR/>\n");
                    }

                    // Header row of region titles; the W and E port cells use ROWSPAN=2 to also
                    // cover the image row below.
                    output.append("<TR>\n");                    
                    output.append("<TD ROWSPAN=\"2\" PORT=\"W\"></TD>\n");
                    
                    // Only the last column omits the trailing <VR/>, so rules appear only between
                    // columns; 3 regions give 2 vertical rules.
                    for (int j = 0; j<regionCount; j++)
                    	if (j<regionCount-1)
                    		output.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=\"Center\"/> "+escape(state.getRegions().get(j))+"</TD><VR/>\n");
                    	else
                    		output.append("<TD>&lt;&lt;Region&gt;&gt;<br ALIGN=\"Center\"/> "+escape(state.getRegions().get(j))+"</TD>\n");

                    output.append("<TD ROWSPAN=\"2\" PORT=\"E\"></TD>");
                    output.append("</TR>\n");// HR

                    // this really needs some <TABLE> magic
                    output.append("<TR>\n");

                 	// Image row: one cell per region, in the same order as the titles above.
                 	for (int j = 0; j<regionCount; j++) {
                    	NestedStateMachine region=state.getRegions().get(j);
                    	
                    	// A non-empty region is rendered on its own into an image by a separate
                    	// dot run, and that image is embedded as an <IMG>. An empty region gets an
                    	// empty cell so the column count stays regionCount.
                    	if (!region.isEmpty()) {
                    		// sub-region: rendered to an image and embedded into the table
                    		String plain ="";                    					
                    		// Builds a standalone dot graph from options, header, the region body
                    		// and footer, then renders it; plain receives the image reference. On
                    		// any exception the message is printed and plain stays "", giving an
                    		// empty SRC.
                    		try {
		                		String flat="";
		                		
		                		// render
		                		Drawing drawing = new Drawing(Drawing.DrawFormat.DOT);
		                		// The region drawing is given regionOwner as its parent.
		                		drawing.setParent(regionOwner);		                		
		                		ImageRenderer renderer=new ImageRenderer(Config.instance().getDotExecutable());
        						renderer.open();
        						renderer.add(Config.instance().getDotOptions());
								renderer.add(renderer.header());	
        						
        						// A highlighted orthogonal state draws its region in SIMULATION
        						// mode, any other in SELECTED_STATE mode.
        						if (isHighlighted(state,activeStates) && isActive())
				        			flat=drawing.render(null, "",region,settings,DrawMode.SIMULATION,coord);
                        		else
				        			flat=drawing.render(null, "",region,settings,DrawMode.SELECTED_STATE,coord);
                		                                               		                		
								renderer.add(flat);
								renderer.add(renderer.footer());
	
								// Renders the assembled source, passing the same coordinate list
								// used by the rest of the call.
								plain=renderer.render(renderer.getSource(),coord);
                    		} catch(Exception e) {
                    			System.out.println(e.getMessage());
                    		}

	                    	// Same separator rule as the title row, so image columns line up under
	                    	// their titles.
	                    	if (j==regionCount-1)
	                    		output.append("<TD>"+"<IMG SRC=\""+plain+"\"/>"+"</TD>\n");
	                    	else
	                    		output.append("<TD>"+"<IMG SRC=\""+plain+"\"/>"+"</TD><VR/>\n");
                    	} else {
                    		// An empty region still gets a cell so every row keeps regionCount
                    		// columns.
                    		if (j==regionCount-1)
                    			output.append("<TD>" + "</TD>\n");
                    		else
                    			output.append("<TD>" + "</TD><VR/>\n");
                    	}
                    }
	                output.append("</TR>\n");

	                // Bottom row supplies the SW, S and SE ports, with S spanning all region
	                // columns.
	                output.append("<TR><TD PORT=\"SW\"></TD><TD COLSPAN=\""+regionCount+"\" PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>");
	                // Closes both the HTML label and the node's attribute list.
	                output.append("</TABLE>>]\n");

	                // Recursion with a list of choices always takes the Choice branch, giving one
	                // diamond each.
	                List <State> choiceStates = new ArrayList<State>();
	                choiceStates.addAll(choices);
        			output.append(drawElements(stateMachine, choiceStates, activeStates, events, settings, regionOwner, coord));

                } else { // "regular" nodes
                    // A plain state is one rounded box whose label is a table with compass ports.
                    output.append("\n");

                	String fillcolor = "";
            		String extra = "";

                	if (state.hasColor()) {
                		fillcolor=" fillcolor=\""+"#"+state.getColor()+"\" ";
                		// Appended inside the quoted style, giving "rounded,filled".
                		extra=",filled";
                	}
                        
                	if (isHighlighted(state,activeStates) && isActive()) {
                		// The node id here is "struct"+getName(); compositeStateLabel supplies the
                		// label and closes the attribute list with "];".
                		output.append("struct"+ state.getName() + "[penwidth=\"1\" style=\"rounded"+extra+"\" BORDER=\"1\" "+fillcolor+"color="+ "\"red\" " + fontName());
                		output.append(compositeStateLabel(state,returnSymbol,entry,script,exit,eventinner));
                	} else {
                		output.append("struct" +state.getName() + "[penwidth=\"1\" style=\"rounded"+extra+"\" BORDER=\"1\" "+fillcolor+"color="+ "\"black\" " + fontName());
                   	    output.append(compositeStateLabel(state,returnSymbol,entry,script,exit,eventinner));    		
                	}

                    // Choices attached to this state follow it directly.
                    List <Choice> choices = stateMachine.getChoices(state);
                    for (Choice c: choices)
                        output.append(choiceNode(activeStates, c));
                }
                // Each non-special state's output ends with a newline.
                output.append("\n");
            }
        }

        // Returns "" for an empty state list.
        return output.toString();
    }

    /**
     * Returns a graph-level label statement for a cluster, ending with ';' rather than closing a
     * node's attribute list.
     */
    private String simpleStateLabel(State state, String returnSymbol, String entry, String script, String exit, String eventinner) {
        StringWriter output = new StringWriter();

        output.append(" label=< <TABLE BORDER=\"0\" >");
        // The name cell sits between W and E port cells; returnSymbol is "", "(H)" or "(H*)".
        output.append("<TR><TD PORT=\"W\"></TD><TD PORT=\"N\"> " + state.getName() +  returnSymbol + " </TD><TD PORT=\"E\"></TD></TR>");
        output.append("<HR/>");

        if (state.hasEntry()) {// entry
         	output.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Entry:<br ALIGN=\"LEFT\"/>"+escape(entry)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
         }
         if (state.hasDo()) {  // do script
         	output.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Do:<br ALIGN=\"LEFT\"/>"+escape(script)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
         }
         if (state.hasExit()) {// exit
         	output.append("<TR><TD ALIGN=\"LEFT\" COLSPAN=\"3\">Exit:<br ALIGN=\"LEFT\"/>"+escape(exit)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
         }

         // eventinner already holds complete table rows, so it is appended unchanged.
         if (!eventinner.isEmpty())
         	output.append(eventinner);

         // With no entry, do, exit or inner-event rows, a single blank row follows the <HR/>.
         if (!(state.hasDo() || state.hasEntry() || state.hasExit() || !eventinner.isEmpty())) {
            output.append("<TR><TD> </TD></TR>\n");
         }

         // Terminated with ';' because it is a statement inside the subgraph.
         output.append("</TABLE> >;\n");

        return output.toString();
    }

    /**
     * Builds the label for a plain state node and closes its attribute list with "]", so the
     * caller must not add another bracket.
     */
    private String compositeStateLabel(State state, String returnSymbol, String entry, String script, String exit,
			String eventinner) {
		StringWriter output = new StringWriter();
        output.append(" label=< <TABLE STYLE=\"rounded\" BORDER=\"0\" CELLBORDER=\"0\">\n");
        // An empty top row provides the NW, N and NE ports that edges may name.
        output.append("<TR><TD PORT=\"NW\"></TD><TD PORT=\"N\"></TD><TD PORT=\"NE\"></TD></TR>\n");
        // The name cell has only a bottom border, which draws the line under the title.
        output.append("<TR><TD PORT=\"W\"></TD> <TD BORDER=\"1\" SIDES=\"B\">" + state.getName() + returnSymbol + "</TD><TD PORT=\"E\"></TD></TR>\n");

        if (state.hasEntry()) {// entry
           	output.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Entry:<br ALIGN=\"LEFT\"/>"+escape(entry)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
           }
           if (state.hasDo()) {  // do script
           	output.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Do:<br ALIGN=\"LEFT\"/>"+escape(script)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
           }
           if (state.hasExit()) {// exit
           	output.append("<TR><TD COLSPAN=\"3\" ALIGN=\"LEFT\">Exit:<br ALIGN=\"LEFT\"/>"+escape(exit)+"<br ALIGN=\"LEFT\"/></TD></TR>\n");
           }
           if (!eventinner.isEmpty())
        	output.append(eventinner);
        
        // An empty bottom row provides the SW, S and SE ports.
        output.append("<TR><TD PORT=\"SW\"></TD><TD PORT=\"S\"></TD><TD PORT=\"SE\"></TD></TR>\n");
        output.append("</TABLE> >];\n");
	
    return output.toString();
	}

  /**
   * Plain-text version of the entry, do and exit blocks separated by EOL; returns "" when the
   * state has none of them.
   */
  private String actionsSummary(State state,String returnSymbol,String entry,String script,String exit) {
        
		StringWriter output = new StringWriter();

    	if (state.hasEntry()) {// entry
        	output.append("Entry:"+EOL+escape(entry)+EOL);
        }
        if (state.hasDo()) {  // do script
        	output.append("Do:"+EOL+escape(script)+EOL);
        }
        if (state.hasExit()) {// exit
        	output.append("Exit:"+EOL+escape(exit)+EOL);
        }

		return output.toString();
	}

    // generate graphviz code for a choice
    public String choiceNode(Set<State> activeStates, State state) {
        // Draws a 0.2-inch fixed diamond with an empty label; the name goes in xlabel so it sits
        // outside the small shape. A null or empty name gives xlabel="".
        String color = "";
        String fontcolor = "";
       	
        // Red outline and name when highlighted and the mode is not NOTHING, black otherwise.
        if (isHighlighted(state,activeStates) && isActive()) {
        	color = "color=red";
        	fontcolor = "red";
        } else {
        	color = "color=black";
           	fontcolor = "black";
        }
        
        String label	= "";
        if (state.getName() != null && !state.getName().isEmpty())
        	label = state.getName();

        return "struct" + nodeId(state) + " [label = \"\" xlabel=\"" + label + "\" fontcolor=" + fontcolor + " " + " shape=diamond" + ", fixedsize=true, height=0.2, width=0.2, " + fontName() + " " + color + "];\n";
    }

	/**
	 * Same scheme as choiceNode with a doublecircle; drawElements follows this with a second
	 * statement for the same id that adds the fill.
	 */
	public String finalStateNode(Set<State> activeStates, State state) {
	        String color = "";
	        String fontcolor = "";
	       	
	        // Highlighted final states get a red outline and name, otherwise black.
	        if (isHighlighted(state,activeStates) && isActive()) {
	        	color = "color=red";
	        	fontcolor = "red";
	        } else {
	        	color = "color=black";
	           	fontcolor = "black";
	        }
	       
	        String label	= "";
	        if (state.getName() != null && !state.getName().isEmpty())
	        	label = state.getName();

	        return "struct" + nodeId(state) + " [label = \"\" xlabel=\"" + label + "\" fontcolor=" + fontcolor + " " + " shape=doublecircle" + ", fixedsize=true, height=0.2, width=0.2, " + fontName() + " " + color + "];\n";
	}

	@Override
	public String drawRegions(StateMachine stateMachine, List<State> sources, int k, List<State> maps, List<Event> events) {
		return null;
	}
	
	@Override
	public String graphPrologue(StateMachine stateMachine) {
        // Contributes nothing ahead of the header.
        return "";
	}
	
	//----------------------------------------------------------------------------------------------
	// Base elements for header creation
	//----------------------------------------------------------------------------------------------
	
	@Override
	public String graphHeader(StateMachine stateMachine,String key) {
		
        // Graph-wide statements only; the caller places them inside the graph body.
        String header =  "";

        // LR lays the diagram out left to right, TB top to bottom.
        if (stateMachine.isLeftToRight())
        	header+="rankdir=LR;\n";
        else
        	header+="rankdir=TB;\n";
		
		// hex string for color or "transparent"
		header+="bgcolor=transparent;\n"; // background color for canvas

		// Default box shape and font size 8 apply to any node that does not override them.
		header+="node[fontsize=8 shape=box];\n";
        header+="edge[fontsize=8, arrowsize=0.7];\n";
		// compound=true is what makes the lhead and ltail clipping used in drawTransitions take
		// effect.
		header+="compound=true;\n";
        // remincross asks dot for an extra crossing-reduction pass when the graph has clusters.
        header+="remincross=true;\n";
        // Spacing between nodes in a rank and between ranks, in inches.
        header+="nodesep=0.5;\n";
        header+="ranksep=0.5;\n";

        return header;
	}
		
	@Override	
	public String drawPath(Endpoints source, Endpoints target, int rule, boolean diagonal) {
		return null;
	}

	/**
	 * str is the attribute name to assign, such as "label" or "labeldistance = 2.0, taillabel";
	 * with label "go" and the default font this gives "label=<go>  color=black,
	 * fontname=Helvetica,fontcolor=black".
	 */
	String plainEdgeLabel(Event event,String str) {
        String cmd = "";
        // Label text is wrapped at the configured maximum length before escaping.
        int wrapLength = Config.instance().getMaxLabelLength();
        String label = escape(wrap(eventText(event), wrapLength));

        // When labels are hidden, only "color=black" comes back, so the edge has no label but is
        // still drawn.
        if (!Config.instance().isHideEdgeLabels()) {
            cmd += str+ "=<" + label + "> ";
                    
            if (!isActive()) {
            	cmd += " color=black, " + fontName() + ", " + "fontcolor=black";
            } else {
            	cmd += " color=black, " + fontName() + "," + "fontcolor=black";
            }
            
            return cmd;
        } else {
        	// When labels are hidden, only the edge color is returned, so the caller's attribute
        	// list has no label and the edge stays visible.
        	return "color=black";
        }
	}

	/**
	 * Same output as plainEdgeLabel except for a space after the comma before fontcolor.
	 */
	String edgeLabel(Event event,String str) {
        String cmd = "";
        int wrapLength = Config.instance().getMaxLabelLength();
        // Event text is built, wrapped at the maximum label length and escaped in that order.
        String label = escape(wrap(eventText(event), wrapLength));

        // A hidden-labels setting again yields only "color=black".
        if (!Config.instance().isHideEdgeLabels()) {
            cmd += str + "=<" + label + "> ";
                    
            if (!isActive()) {
            	cmd += " color=black, " + fontName() + ", " + "fontcolor=black";
            } else {
            	cmd += " color=black, " + fontName() + ", " + "fontcolor=black";
            }
            return cmd;
        } else {
        	return "color=black";
        }
	}

	/**
	 * Builds UML-style "trigger[guard]/ action" text from whichever parts exist; with none of them
	 * it stays "".
	 */
	private String eventText(Event event) {
		String text = "";
		String lb = "";

		// The optional break goes only between trigger and guard; the break after "/ " is always
		// present.
		if (Config.instance().isBreakLines())
			lb = "\n";
				
        // With trigger go, guard x>0 and action run() and line breaks off, this gives "go[x>0]/
        // \nrun()\n".
        if (event.hasTrigger() && event.hasGuard() && event.hasAction()) {
        	String g = "[" + event.getGuard() + "]";
            text = event.getTrigger() + lb + g + "/ \n" + event.getAction() + "\n";
        } else if (event.hasTrigger() && event.hasGuard() && !event.hasAction()) {
        	String g = "[" + event.getGuard() + "]";
            text = event.getTrigger() + lb + g;
        } else if (event.hasTrigger() && !event.hasGuard() && event.hasAction()) {
            text = event.getTrigger() +  "/ \n" + event.getAction();
        } else if (event.hasTrigger() && !event.hasGuard() && ! event.hasAction()) {
            text = event.getTrigger();
        } else if (! event.hasTrigger() && event.hasGuard() && event.hasAction()) {
            String g = "[" + event.getGuard() + "]";
            text = g + "/ \n" + event.getAction();
        } else if (! event.hasTrigger() && event.hasGuard() && ! event.hasAction()) {
            text = "[" + event.getGuard() + "]";
        } else if (! event.hasTrigger() && ! event.hasGuard() && event.hasAction()) {
            // An action alone gets "/ " with no line break.
            text = "/ " + event.getAction();
        }
		return text;
	}
 
	@Override
	public String drawTransitions(List<Event> events, List<Event> activeEvents,
			StateMachine stateMachine) {

		// Edges are collected here; one edge statement is written per external event that has both
		// ends.
		StringWriter out = new StringWriter();

		try {

        // Shared wrap length for all edge labels in this call.
        int wrapLength = Config.instance().getMaxLabelLength();

        // transitions must start or end outside the parent
        for (Event event: events) {

            String startPort = "";
            String endPort = "";

            // Ports come from the event; the ':' turns e.g. "N" into struct<id>:N, matching the
            // PORT cells in the node tables.
            if (event.hasSourcePort()) {
            	startPort = ":" + event.getSourcePort(); // startPort must have a ":" prefix in snippet
            }

            if (event.hasTargetPort()) {
            	endPort =  ":" + event.getTargetPort();
            }

            // internal events are not drawn as edges
            if (event.isInternal()){
            } else {
                // Computed for every external event, even when the edge ends up using edgeLabel or
                // plainEdgeLabel instead.
                String label = escape(wrap(eventText(event), wrapLength));
                // Both ends are looked up by id in the state machine.
                State start = stateMachine.getState(event.getSource());
                State end   = stateMachine.getState(event.getTarget());
                
                // A missing end only skips that event; the remaining edges are still written.
                if (start == null || end == null ) {
            		System.out.println("A transition start/end is missing. The diagramm might not be fully drawn.");
            		System.out.println("Most probably you have deleted a state and a transition is now dangling");
            		System.out.println("Check your design!");
            		continue;
                }
                
                // Four cases by whether each end is composite; composite ends attach to
                // "structDefault" ids and are clipped at the cluster border.
                if (!start.isComposite() && !end.isComposite()) {// case 1 start to end

                	// Edges from initial states are dotted, start at the
                	// structDefault+history-name node and are never highlighted.
                	if (start.isInitial()) {
                		out.append("structDefault" + start.getHistory().getName() + startPort + "->struct" + nodeId(end) + endPort + "[label=< " + label +  " > "+fontName()+", style=dotted];\n");
                	} else {
                		// Each statement ends with a dot comment naming both states, which helps
                		// when reading the generated source.
                		out.append("struct" + nodeId(start) + startPort +  "->struct" +  nodeId(end) + endPort);
                		out.append("[");
						// Highlighted edges show their label and turn blue; others get black
						// styling from edgeLabel.
						if (isHighlighted(activeEvents,event) && isActive()) {
							out.append("label=<" + label + "> ");                  	
							out.append("color=blue, " + fontName() + ", fontcolor=blue");
                  	
						} else {
							out.append(edgeLabel(event,"label"));                     		
						}
						out.append("];" + " //" +start.getName()+" "+end.getName()+"\n");                    		
                	}
                } else if (! start.isComposite() && end.isComposite()) {                	
                	// lhead=cluster<name> clips the edge at the target cluster's border instead of
                	// at the anchor node.
                	if (start.isInitial()) {
                		out.append("structDefault" + start.getHistory().getName() + startPort + "-> structDefault" + end.getName() + endPort + "[label=< " + label +  " >"+fontName()+" style=dotted, lhead=cluster" + end.getName() + "];\n");
                	} else {
                		// The target is "Default"+end name; when the end's parent exists and is
                		// not composite, the parent's name is used instead. An end "Run" with no
                		// parent gives structDefaultRun.
                		State parent = stateMachine.getParent(end);
					
                		String deflt = "Default"+end.getName();
                		if (parent != null && !parent.isComposite()) {
                			deflt = parent.getName();
                		}

                		out.append("struct" + nodeId(start) + startPort +" -> struct"+ deflt+endPort + "[");
                		if (isHighlighted(activeEvents,event) && isActive()) {
                			// The label is a taillabel placed two units from the tail.
                			out.append("labeldistance=2.0, taillabel=<"+label+"> ");
                         	out.append("color=blue, " + fontName()+ ", fontcolor=blue");// COMPOSITE PARENT STATEs
						} else {
							out.append(plainEdgeLabel(event,"labeldistance = 2.0, taillabel"));
						}                      		
						out.append(" lhead=cluster" + end.getName() + "];"+"//" + start.getName() + " " + end.getName()+"\n");// COMPOSITE PARENT STATE
					} 
                } else if (start.isComposite() && end.isComposite()) {
               		
					// Ends in the same region, or linked through a history name, are joined anchor
					// to anchor without lhead or ltail.
					if (start.getRegionId().equals(end.getRegionId()) || start.getHistory().getName().equals(end.getName()) || start.getName().equals(end.getHistory().getName())) {
						out.append("structDefault" + start.getName() + startPort + "-> structDefault"+end.getName()+endPort+"[");
						if (isHighlighted(activeEvents,event) && isActive()) {
							out.append("label=<"+label+"> ");
							out.append(",color=blue," + fontName() + "," + "fontcolor=blue");
						} else {
							out.append(plainEdgeLabel(event,"label"));
						}
						out.append("];"+"//" + start.getName() + " " + end.getName()+"\n");
									
					} else {
						// Otherwise both ends are clipped, lhead at the target cluster and ltail
						// at the source cluster.
						String deflt = "Default"+end.getName();						
						out.append("\n");
						out.append("structDefault" + start.getName() + startPort + "-> struct" + deflt + endPort + "[");
						if (isHighlighted(activeEvents,event) && isActive()) {
							out.append("label=<"+label+"> ");
							out.append(",color=blue, " + fontName() + ", " + "fontcolor=blue");
						} else {
							out.append(edgeLabel(event,"label"));
						}
						out.append(", lhead=cluster" + end.getName() + ","); // end into state with actual label
						out.append(" ltail=cluster" + start.getName() + "];"+"//" + start.getName() + " " + end.getName()+"\n");// EventCluster border start to EventCluster start
					}
                } else if (start.isComposite() && ! end.isComposite()) {
					// A composite source is clipped with ltail, and the label is a headlabel near
					// the target.
					out.append("structDefault" + start.getName() + startPort + "->struct" + nodeId(end) + endPort + "[");
					if (isHighlighted(activeEvents,event) && isActive()) {
						out.append("labeldistance=2.0, headlabel=<" + label + "> ");
				       	out.append("color=blue, " + fontName() + " ,fontcolor=blue");
					} else {
						out.append(plainEdgeLabel(event,"labeldistance=2.0, headlabel"));
					}
					out.append(" ltail=cluster" + start.getName() + "];"+"//" + start.getName() + " struct" + end.getName()+"\n");                   
                }
            }
        }
		
		} catch (Exception e) {
			// Any exception stops the loop; edges already appended are still returned.
			System.out.println("M1: Internal error in DotDrawerCluster:outputTransition. Please submit a bug report.");
		}
		
		return out.toString();
	}

	@Override
	public String drawEvent(Event event, Endpoints s, Endpoints t, boolean activeEvent, boolean useBase) {
		return null;
	}

	/**
	 * Returns "fontname=" plus the configured font, falling back to Helvetica when the setting is
	 * null or empty.
	 */
	public String fontName() {
		String s = "Helvetica";
		
		// The Helvetica default set above is replaced here at once, so only the two checks below
		// bring it back.
		s=Config.instance().getFontName();
		
		if (s==null)
			s="Helvetica";
		if (s.length()==0)
			s="Helvetica";
		
		s="fontname="+s;
		return s;
	}
	



}
