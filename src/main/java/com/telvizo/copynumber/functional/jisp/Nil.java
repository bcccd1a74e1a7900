package com.telvizo.copynumber.functional.jisp;

@SuppressWarnings({"unchecked", "rawtypes"})
class Nil<E> extends Wisp<E> {

  // One shared raw instance serves every element type. Wisp's no-arg constructor leaves its first
  // and rest null.
  private final static Nil Nothing = new Nil();

  public static <E> Nil<E> instance() {
    return Nothing;
  }

}
