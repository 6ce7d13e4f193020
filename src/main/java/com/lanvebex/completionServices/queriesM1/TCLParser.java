/*
 * Parses one line of MQL dump-tcl output into a tree of Nodes. Each brace group becomes a node,
 * text inside a group becomes its value, and an empty group gets the value "". Lines starting with
 * Error or Warning raise MQLError or MQLWarning instead, so callers can fail on them or skip them.
 * The result is a synthetic root holding the outermost groups, which is why callers start with
 * root.getChild(0).
 */
package com.lanvebex.completionServices.queriesM1;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TCLParser {

    public class ParseException extends Exception {
        private static final long serialVersionUID = 1L;
        public ParseException(String msg) {super(msg);}
    }

    public class MQLError extends Exception {
        private static final long serialVersionUID = 1L;
        public MQLError(String msg) {super(msg);}
    }

    public class MQLWarning extends Exception {
        private static final long serialVersionUID = 1L;
        public MQLWarning(String msg) {super(msg);}
    }

    public class Node {
        String value = null;
        List<Node> children = new ArrayList<Node>();

        public boolean isLeaf() {
            return (value != null);
        }
        public String getValue() {
            return value;
        }
        public List<Node> getChildren() {
            return children;
        }
        public Node getChild(int n){
            return children.get(n);
        }
        public int getNumChildren(){
            return children.size();
        }
    }

    public Node parse(String tcl) throws ParseException, MQLError, MQLWarning {
        if(tcl.startsWith("Error"))
            throw new MQLError(tcl);

        if(tcl.startsWith("Warning"))
            throw new MQLWarning(tcl);

        Stack<Node> ns = new Stack<Node>();

        int cur = 0;

        if(!nextIsOpenBrace(tcl, cur)){
            throw new ParseException("This line is not a TCL result : "+tcl);
        }

        // The first '{' is not consumed here; the loop sees it and pushes the real first group.
        // Tracing {{a} {b}} gives the root, then one group whose two children have the values a
        // and b.
        ns.push(new Node());

        while(!endOfStringReached(tcl, cur)){
            if(nextIsOpenBrace(tcl, cur)){
                ns.push(new Node());
                cur = popOpenBrace(tcl, cur);
            } else if(nextIsClosingBrace(tcl, cur)){
                Node node = ns.pop();
                // An empty group such as {} gets the value "", so a field with no text becomes a
                // leaf rather than a node with no value.
                if(node.getNumChildren() == 0 && node.value == null)
                    node.value = "";
                // Popping the root here means a '}' had no matching '{'.
                if(ns.empty()){
                    throw new ParseException("Unexpected closing brace at "+tcl+". Opening brace is missing ?");
                }
                ns.peek().children.add(node);
                cur = popClosingBrace(tcl, cur);
            } else {
                if(ns.empty()){
                    throw new ParseException("Unexpected value at "+tcl+". Opening brace is missing ?");
                }
                // Text is taken raw up to the next '}', leading spaces included, so { a} yields "
                // a".
                ns.peek().value = readUntilNextClosingBrace(tcl, cur);
                // cur stops at the '}', so the next pass closes this group.
                cur = popUntilNextClosingBrace(tcl, cur);
            }
        }

        // Only the root may remain; any extra node means a group was never closed.
        if(ns.size() != 1) {
            throw new ParseException("Stack size incoherent after parsing : missing open or closing braces ?");
        }

        return ns.peek();
    }

    private boolean nextIsOpenBrace(String s, int cur){
        while(cur < s.length() && s.charAt(cur)==' ') cur++;
        return (cur < s.length() && s.charAt(cur) == '{');
    }

    private int popOpenBrace(String s, int cur){
        return s.indexOf("{", cur)+1;
    }

    private boolean nextIsClosingBrace(String s, int cur){
        while(s.charAt(cur)==' ') cur++;
        return (s.charAt(cur) == '}');
    }

    private int popClosingBrace(String s, int cur){
        return s.indexOf("}", cur)+1;
    }

    private String readUntilNextClosingBrace(String s, int cur) throws ParseException{
        int end = s.indexOf("}", cur);
        if(end == -1){
            throw new ParseException("Expected closing brace in "+s+" after position "+Integer.toString(cur));
        }
        String content = s.substring(cur, end);
        return content;
    }

    private int popUntilNextClosingBrace(String s, int cur){
        return s.indexOf("}", cur);
    }

    private boolean endOfStringReached(String s, int cur){
        while(cur < s.length() && s.charAt(cur)==' ') cur++;
        return cur >= s.length();
    }

}
