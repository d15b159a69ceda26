/*
 * Turns an XMI model, read as a JDOM2 element tree, into the code generator's state machine model
 * by filling the format-specific hooks of XmiParser. parseModelClass scans the container's direct
 * children to register types, gather comments and pick the class named className. It then stores
 * that class's attributes and operations in the shared Config singleton, collects trigger elements
 * into eventList and hands back the class's state machine behaviours. The state readers take
 * entry, exit and do actions from bodyCondition bodies, falling back to names, and linkTransitions
 * stitches choice pseudo-states to transitions by idref. Almost every lookup reads the inherited
 * xmiNamespace field, so setNamespaces has to run before the other methods.
 */
package statediagram.ea;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import codegen.CodeGenException;
import codegen.Config;
import statediagram.model.Choice;
import statediagram.model.Endpoints;
import statediagram.model.EntryPoint;
import statediagram.model.Event;
import statediagram.model.ExitPoint;
import statediagram.model.StateMachine;

public class EaStateMachineParser extends XmiParser{

    /**
     * Element.getNamespace(prefix) resolves a prefix in scope at the model root, so "uml" and
     * "xmi" must be declared there or on an ancestor for the later attribute and child lookups to
     * match.
     */
    @Override
    void setNamespaces(Element modelRoot) {
        umlNamespace=modelRoot.getNamespace("uml");        
        xmiNamespace=modelRoot.getNamespace("xmi");
    }

    /**
     * Hands the element comments back unchanged; the comment elements gathered by parseModelClass
     * reach the model through the inherited comments list instead.
     */
    @Override
    List<Comment> collectComments(List<Comment> elementComments) {
        //Did not find comments under the class related elements. They are already in comments.        
        return elementComments;
    }
    
    /**
     * Linear search of the inherited transitions list for an exact id match; it returns the first
     * hit, or null so that linkTransitions can report the missing idref.
     */
    private Event findTransition(String idref) {
        for(Event t:transitions) {
            if(t.getId().compareTo(idref)==0) {
                return t;
            }
        }        
        return null;
    }

    /**
     * Each incoming or outgoing child contributes its xmi:idref to the exit point; any other child
     * is only printed to standard output and skipped, so parsing continues.
     */
    @Override
    protected void readExitPoint(Element pseudoStateTag,  ExitPoint exitPoint) {
        for(Element e:pseudoStateTag.getChildren()) {
            String name=e.getName();
                  
            if(name.compareTo("incoming")==0) {
                exitPoint.addIncoming(e.getAttributeValue("idref",xmiNamespace));
            } else if(name.compareTo("outgoing")==0) {
                exitPoint.addOutgoing(e.getAttributeValue("idref",xmiNamespace));
            } else {
                System.out.println("Unknown element in exitPoint: "+name);
            }
        }
    }

    /**
     * Same child handling as readExitPoint: the incoming and outgoing idrefs are recorded, and
     * other element names are printed and ignored.
     */
    @Override
    protected void readEntryPoint(Element pseudoStateTag, EntryPoint entryPoint) {
        for(Element e:pseudoStateTag.getChildren()) {
            String name=e.getName();
                
            if(name.compareTo("incoming")==0) {
                entryPoint.addIncoming(e.getAttributeValue("idref",xmiNamespace));
            } else if(name.compareTo("outgoing")==0) {
                entryPoint.addOutgoing(e.getAttributeValue("idref",xmiNamespace));
            } else {
                System.out.println("Unknown element in entryPoint\t: "+name);
            }
        }
    }

    /**
     * For each choice, every outgoing idref makes the choice the source of that transition and
     * every incoming idref makes it the target. For example, a choice C listing outgoing T1 and
     * incoming T0 gives T1.source=C and T0.target=C. The first unknown idref aborts with
     * CodeGenException, leaving earlier links already set.
     */
    @Override
    protected void linkTransitions(StateMachine sm) throws CodeGenException {
        for(Choice c:sm.getChoices()) {    
            //link each outgoing transition 
            for(String idref:c.getOutgoing()) {
                Event t=findTransition(idref);
                if(t==null) {
                    throw new CodeGenException("Could not find transition for idref="+idref);
                } else {
                    t.setSourceId(c.getId());
                }
            }
            
            //link each incoming transition
            for(String idref:c.getIncoming()) {
                Event t=findTransition(idref);
                if(t==null) {
                    throw new CodeGenException("Could not find transition for idref="+idref);
                } else {
                    t.setTargetId(c.getId());
                }
            }
        }
    }

    @Override
    public void validateModel(StateMachine stateMachine) throws CodeGenException {
             
    }

    /**
     * Do activities can come from two places, and both are applied: first the bodyCondition text
     * of the state's operations, then, when an id is given, a code value stored under an
     * extendedProperties element that references that id.
     */
    @Override
    void readDoActivity(Element state, Endpoints ept,String id) {        
        // With no ownedOperation children, the state element itself is treated as the operation,
        // so its own bodyCondition or name becomes the activity.
        List<Element> l=state.getChildren("ownedOperation");
        if(l.size()==0) {
            applyDoActivity(ept,state);
        } else {
            for(Element e:l) {
                applyDoActivity(ept,e);
            }
        }
        
        
        if(id!=null) {
            //action code stored in the extendedProperties section referring to this id
            Element se=findElementById(root, id);
            List<Element> extendedProperties=new ArrayList<Element>();
                        
            if(se!=null) {
                // Only the first extendedProperties descendant, in document order, is used; any
                // others below the same element are ignored.
                findDescendantsNamed(se, "extendedProperties", extendedProperties);
                if(extendedProperties.size()!=0) {
                    Element ext=extendedProperties.get(0);
                    
                    if(ext!=null) {
                        List<Element> codes=new ArrayList<Element>();
                        findDescendantsNamed(ext, "code", codes);
                        
                        // The first "code" element below it holds the action code, if there is one.
                        Element actions=codes.isEmpty() ? null : codes.get(0);
                        if(actions!=null) {
                            String code=actions.getAttributeValue("value");
                            if(code!=null) {
                                // The code text is echoed to standard output as well as added to
                                // the endpoints.
                                System.out.println(code);
                                ept.addDoActivity(code);  
                            }
                        }
                    }
                }
            }
            
            
        }
        
    }
    
    /** Finds an element in the model that has an attribute with a given id.
     * @param startElement - Start/Root element
     * @param id - "idref" value to find
     * @return the element found or
     * @return null if not found.
     * @throws IllegalArgumentException if no start element is provided.
     */
    public Element findElementById(Element startElement, String id)  throws IllegalArgumentException {
        // The search is depth-first in document order and tests children only, never startElement
        // itself; it compares the xmi:idref attribute, not xmi:id, so it finds an element that
        // refers to id.
        if(startElement==null) {
            throw new IllegalArgumentException("Internal error. Element==null in findTag(). Please submit a bug report.");
        }
                
        //check each child, then search below it
        for(Element c : startElement.getChildren()) {
            String cid=c.getAttributeValue("idref",xmiNamespace);
            if(cid!=null && cid.equals(id)) {
                return c;
            } else {
                try {
                    Element candidate = findElementById(c, id);  //search even deeper in the xml tree
                    if(candidate!=null) {
                        return candidate;   
                    }
                } catch(IllegalArgumentException e) {
                    //continue in the other children
                }
            }                        
        }                
        return null;
    }
    /**
     * Appends every descendant whose local name equals tag, depth-first in document order and
     * excluding startElement. The caller's list is added to, not cleared, so reusing a list
     * accumulates matches.
     */
    public void findDescendantsNamed(Element startElement, String tag, List<Element> list)  throws IllegalArgumentException {
        for(Element c : startElement.getChildren()) {
            if(c.getName().equals(tag)) {
                list.add(c);
            }
            findDescendantsNamed(c, tag, list);  //search even deeper in the xml tree
        }        
    }
    
    /**
     * Prefers the concatenated body text; when there is none, the operation's name attribute is
     * added instead. For example, an operation named "blink" with no bodyCondition yields the
     * activity "blink".
     */
    private void applyDoActivity(Endpoints ept,Element op) {
        String opName=op.getAttributeValue("name");
        String body=extractBodyText(op);
        
        if(!body.isEmpty()) {
            ept.addDoActivity(body);
        } else {
            ept.addDoActivity(opName);
        }
    }
    
    @Override
    void readExitActions(Element state, Endpoints ept) {
        List<Element> l=state.getChildren("ownedOperation");
        if(l.size()==0) {
            applyExitAction(ept,state);
        } else {
            for(Element e:l) {
                applyExitAction(ept,e);
            }
        }
    }
    
    /**
     * Body text wins over the name, exactly as in applyDoActivity, but the result goes to the exit
     * actions.
     */
    private void applyExitAction(Endpoints ept, Element op) {
        String opName=op.getAttributeValue("name");
        String body=extractBodyText(op);
        
        if(!body.isEmpty()) {
            ept.addExitAction(body);
        } else {
            ept.addExitAction(opName);
        }
    }
    
    @Override
    void readEntryActions(Element state, Endpoints ept) {
        List<Element> l=state.getChildren("ownedOperation");
        if(l.size()==0) {
            applyEntryAction(ept,state);
        } else {
            for(Element e:l) {
                applyEntryAction(ept,e);
            }
        }
    }
    
    
    /**
     * Adds the body text when present, otherwise the name, to the entry actions.
     */
    private void applyEntryAction(Endpoints ept, Element op) {
        String opName=op.getAttributeValue("name");
        
        String body=extractBodyText(op);
        
        if(!body.isEmpty()) {
            ept.addEntryAction(body);
        } else {
            ept.addEntryAction(opName);
        }
    }
    
    /**
     * Joins the body of every bodyCondition/specification child, each followed by a newline;
     * conditions without a specification are skipped. Two conditions "a=1" and "b=2" give
     * "a=1\nb=2\n", and no conditions give "", which makes callers fall back to the name.
     */
    private String extractBodyText(Element op) {
        //bodyCondition - check bodyCondition/specification/body
        List<Element> conditions=op.getChildren("bodyCondition");
        String body="";        
        for(Element e:conditions) {
            Element spec=e.getChild("specification");
            if(spec!=null) {
                body+=spec.getAttributeValue("body")+"\n";
            }
        }
        return body;
    }
    
    
    @Override
    protected void readTransitionDetails(Element transitionTag, Event t) {
        for(Element e:transitionTag.getChildren()) {
            String name=e.getName();
            if(name.compareTo("trigger")==0) {
                t.setTrigger(e.getAttributeValue("idref",xmiNamespace));
            } else if(name.compareTo("guard")==0) {

                Element spec=e.getChild("specification");
                if(spec!=null) {
                    t.setGuard(spec.getAttributeValue("body"));
                }
            } else if(name.compareTo("effect")==0) {                
                t.setEffect(e.getAttributeValue("body"));                
            }
        }
    }
    
    @Override
    void readModelRoot(Element modelRoot,ModelRoot mr) {
         mr.model=modelRoot.getChild("Model",umlNamespace);
    }

   
    /* Finds all operations
     */
    protected void readOperations(Element classTag) {
        
        // Each ownedOperation becomes one Operation in Config. The return type stays "unknownType"
        // unless a parameter named "return" supplies it, and that parameter is not added to the
        // parameter list.
        for(Element operation:classTag.getChildren("ownedOperation")) {
            String name = operation.getAttributeValue("name");                      
            String visibility=operation.getAttributeValue("visibility");
            String returnType="unknownType";
            
            String body=null;
            List<Attribute> parameters=new ArrayList<Attribute>();            
            for(Element elm:operation.getChildren()) {                
                if(elm.getName().equals("ownedParameter")) {
                                    
                    String pName = elm.getAttributeValue("name");
                    String pType = elm.getAttributeValue("type");
                    
                    // Types resolve through typeMap first and then mapEaDataType. When
                    // mapEaDataType returns its input unchanged, the type counts as unknown, and
                    // the return leaves readOperations entirely: this operation and every later
                    // one are not added.
                    String currentType = typeMap.get(pType);
                    if(currentType==null) {
                        currentType=mapEaDataType(pType);   //check predefined EA types
                        if(currentType.equals(pType)) {
                            System.err.println("Unknown data type ("+pType+") used in operation. It is recommended to use own data types by adding and using 'primitive types' in your model. Do not use EAs built in data types.");
                            return;
                        } else {
                            System.out.println("EA data type ("+pType+") was mapped to '"+currentType+"'. It is recommended to use own data types by adding and using 'primitive types' in your model");
                        }
                    }
                    
                    if(pName.equals("return")) {
                        returnType=currentType;
                    } else {
                        Attribute parameter=new Attribute();
                        parameter.type=currentType;
                        parameter.name=pName;

                        parameters.add(parameter); 
                    }                                      
                } else if(elm.getName().equals("bodyCondition")) {
                    //check bodyCondition/specification/body
                    body=elm.getChild("specification").getAttributeValue("body");                    
                }
            }
            
            Operation o=new Operation(name, visibility, returnType, parameters, body);
            // Operations go into the process-wide Config singleton, so they accumulate across
            // calls rather than being stored on this parser.
            Config.getInstance().operations.add(o);
        }                                   
    }
    
    /*
     * Reads the attributes of a class or data type
     */      
    protected void readClassAttributes(Element container) {
        // Only ownedAttribute children whose xmi:type is uml:Property are read. Each one becomes
        // an Attribute appended to Config, typed by its type child and given a default value from
        // its defaultValue child.
        List<Element> attributes=container.getChildren("ownedAttribute");
        if(attributes==null) {            
            return;
        }
        
        for(Element a: attributes) {            
            String type=a.getAttributeValue("type",xmiNamespace);
            if(!type.equals("uml:Property")) {                
                continue;
            }
            
            Attribute attr = new Attribute();            
            attr.name=a.getAttributeValue("name");

            for(Element child:a.getChildren()) {
                if(child.getName().equals("type")) {
                    //EA data types are expressed as: xmi:idref="EAJava_int"
                    String t=child.getAttributeValue("idref",xmiNamespace);
                    if(t!=null) {
                        attr.typeId=t;
                        String currentType = typeMap.get(attr.typeId);

                        if(currentType==null) {
                            currentType=mapEaDataType(t);   //check predefined EA types
                            if(currentType.equals(t)) {
                                System.err.println("Unknown data type used in class. Please define own data types using \'primitive types\'. Do not use EAs built in data types.");
                                return;
                            } else {
                                //the EA data type was mapped to a user defined type
                                attr.type = currentType;
                                System.out.println("EA data type ("+t+") was mapped to '"+attr.type+"'. It is recommended to use own data types by adding and using 'primitive types' in your model");
                            }

                        } else {
                            attr.type = currentType;
                        }

                    } else {
                        //try to see if it is a pre-defined EA type
                        String s=child.getAttributeValue("href");
                        String currentType=mapEaDataType(s);
                        if(!currentType.equals(s)) {
                            attr.type = currentType;
                        } else {
                            System.err.println("Unknown data type ("+s+") used in class "+attr.name+". It is recommended to use own data types by adding and using 'primitive types' in your model. Do not use EAs built in data types.");
                        }
                    }                    
                } else if(child.getName().equals("defaultValue")) {
                    //<defaultValue xmi:type="uml:LiteralString" value="Probation"/>   
                    //<defaultValue xmi:type="uml:LiteralInteger" value="2" xmi:uuid="EAID_8AC53AED-0B16-4c92-801B-7676CAE3052C"/>                        
                    String defaultValueType=child.getAttributeValue("type",xmiNamespace);                       
                    String defaultValue=child.getAttributeValue("value");
                    // Literal strings and uml:Integer keep whatever type the type child set.
                    // Boolean and integer literals override it with Config's boolean or integer
                    // type, so these defaults decide the attribute's type.
                    if(defaultValueType.equals("uml:LiteralString") || defaultValueType.equals("uml:Integer")) {
                        attr.defaultValue=defaultValue;
                    } else if(defaultValueType.equals("uml:LiteralBoolean")) {
                        attr.defaultValue=defaultValue;
                        attr.type=Config.getInstance().getBooleanType();
                    } else if(defaultValueType.equals("uml:LiteralInteger")) {
                        attr.defaultValue=defaultValue;
                        attr.type=Config.getInstance().getIntegerType();
                    } else {
                        System.err.println("Unknown data type of default value of class attribute. Please define own data types using \'primitive types\'. Do not use EAs built in data types.");
                    }                     
                }
            }
            // A missing or empty default becomes "0". For example, an attribute "count" without a
            // defaultValue child is stored with defaultValue "0".
            if(attr.defaultValue==null || attr.defaultValue.isEmpty()) {
                System.err.println("Missing definition of class attribute's default value ("+attr.name+"). Set to 0.");
                attr.defaultValue="0";                             
            }

            Config.getInstance().attributes.add(attr);
        }                                    
    }

    @Override
    protected void parseModelClass(List<Element> classStateMachineList, List<Element> eventList, Element container, String className) throws CodeGenException {                
        for(Element element:container.getChildren()) {
            String s=element.getAttributeValue("type",xmiNamespace);
            if(s==null) {
                continue;
            }
          
            if(s.compareTo("uml:Class")==0) {
                String name=element.getAttributeValue("name");
                if(name==null) continue;

                registerType(element, true);
                
                if(name.compareTo(className)==0) {
                    classElement=element;
                    classId = element.getAttributeValue("id", xmiNamespace);
                }
            } else if(s.compareTo("uml:Comment")==0) {
                Comment comment=new Comment();
                comment.body=element.getAttributeValue("body");
                comment.id=element.getAttributeValue("id", xmiNamespace);
                Element ar=element.getChild("annotatedElement");
                if(ar!=null) {
                    comment.annotatedId=ar.getAttributeValue("idref", xmiNamespace);
                }
                comments.add(comment);
            } else if(s.compareTo("uml:DataType")==0) {
                registerType(element, false);
            } else if(s.compareTo("uml:PrimitiveType")==0) {
                registerType(element, false);
            }
        }
        
        if(classElement==null) {
            throw new CodeGenException("Could not find class "+className+" in the input file");
        } 
        
        //This is the actual "class" tag. Used to find attributes and operations
        readClassAttributes(classElement);
        readOperations(classElement);
        
        //<ownedBehavior xmi:type="uml:StateMachine" xmi:id="EAID_FD08D28A_6046_4a8a_A0F7_9B253259199A" name="State Machine 1">
        List<Element> behaviors=classElement.getChildren("ownedBehavior");
        // Asks ElementFinder for uml:Trigger elements below each of three tag names, appending
        // them all to eventList in that order.
        ElementFinder refs = new ElementFinder(xmiNamespace);
        refs.collect(root, "uml:Trigger", "nestedClassifier",eventList);
        refs.collect(root, "uml:Trigger", "packagedElement",eventList);
        refs.collect(root, "uml:Trigger", "ownedMember",eventList);
        
        //Find state machine
        for(Element e:behaviors) {
             String type=e.getAttributeValue("type",xmiNamespace);    
             // Uses contains rather than equality, so any ownedBehavior whose xmi:type includes
             // uml:StateMachine is returned to the caller.
             if(type.contains("uml:StateMachine")) {
                 classStateMachineList.add(e);
             }
        }                                     
    }

    @Override
    protected void parseStateMachine(Element stateMachineTag, StateMachine stateMachine) throws CodeGenException {
        // The kind attribute is passed on as read and may be null when the tag lacks it.
        String kind =stateMachineTag.getAttributeValue("kind");
        readStateMachine(stateMachine, stateMachineTag, kind);
    }
    
}
