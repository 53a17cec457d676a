/*
 * Orders a play queue, naming each generic item by a key function. rotate, next and previous move
 * through indices, with only next able to wrap around. withinSelection and sameSelection compare a
 * queue with a selection by key, and mix weaves discoveries into the library.
 */
package com.syrovia.clientes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class PlaybackOrder {
    public static <T> List<T> rotate(List<T> items, int start){
        List<T> output=new ArrayList<>(); if(items.isEmpty()) return output;
        // The start is clamped; five items with start 7 begin at index 4, giving e, a, b, c, d.
        int index=Math.max(0,Math.min(start,items.size()-1));
        output.addAll(items.subList(index,items.size())); output.addAll(items.subList(0,index));
        return output;
    }

    /**
     * Stops at index 0 and does not wrap, even when repeat is on.
     */
    public static int previous(int current,int size){ return size<=0?-1:Math.max(0,current-1); }

    public static <T> List<T> withinSelection(List<T> current,List<T> selected,Function<T,String> key){
        Set<String> allowed=new HashSet<>(); Set<String> seen=new HashSet<>();
        for(T item:selected) allowed.add(key.apply(item));
        List<T> output=new ArrayList<>();
        // Keeps the order of current and the first item for each key, and drops anything not in
        // the selection.
        for(T item:current){ String id=key.apply(item); if(allowed.contains(id) && seen.add(id)) output.add(item); }
        return output;
    }

    public static <T> boolean sameSelection(List<T> a,List<T> b,Function<T,String> key){
        Set<String> ka=new HashSet<>(); Set<String> kb=new HashSet<>();
        for(T item:a) ka.add(key.apply(item));
        for(T item:b) kb.add(key.apply(item));
        // Order and duplicates are ignored, and two empty selections count as different.
        return !ka.isEmpty() && ka.equals(kb);
    }

    public static int next(int current,int size,boolean repeatAll){
        if(size<=0) return -1; if(current+1<size) return current+1; return repeatAll?0:-1;
    }

    public static <T> List<T> mix(List<T> library,List<T> discoveries,Function<T,String> key){
        LinkedHashMap<String,T> base=new LinkedHashMap<>(); LinkedHashMap<String,T> extras=new LinkedHashMap<>();
        for(T item:library) base.putIfAbsent(key.apply(item),item);
        // The first library key is kept out of the extras so that item stays first in the mix.
        String start=base.isEmpty()?"":base.keySet().iterator().next();
        // No more than 20 distinct discoveries are kept, and later duplicates of a key are
        // ignored.
        for(T item:discoveries){ String id=key.apply(item); if(!id.equals(start) && extras.size()<20) extras.putIfAbsent(id,item); }
        // Library items that are also extras are dropped here, so each one appears once, at its
        // extra slot.
        List<T> remaining=new ArrayList<>(); for(T item:base.values()) if(!extras.containsKey(key.apply(item))) remaining.add(item);
        List<T> mixed=new ArrayList<>(); List<T> extra=new ArrayList<>(extras.values()); Set<String> seen=new HashSet<>();
        int count=0,extraIndex=0;
        for(T item:remaining){
            String id=key.apply(item); if(seen.add(id)) mixed.add(item); count++;
            // One extra follows every third library item; 7 library items and 5 extras give L1 L2
            // L3 E1 L4 L5 L6 E2 L7 E3 E4 E5.
            if(count%3==0 && extraIndex<extra.size()){ T next=extra.get(extraIndex++); String extraId=key.apply(next); if(seen.add(extraId)) mixed.add(next); }
        }
        while(extraIndex<extra.size()){ T next=extra.get(extraIndex++); String id=key.apply(next); if(seen.add(id)) mixed.add(next); }
        return mixed;
    }
}
